// Stand-in for net.minecraft.world.item.crafting.Ingredient: holds only what vectoritems calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Accepts a stack whose item is one of a fixed set. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    private final List<Item> items;

    private Ingredient(List<Item> items) { this.items = items; }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList()); }

    @Override public boolean test(ItemStack s) { return items.isEmpty() ? s.isEmpty() : items.stream().anyMatch(s::is); }
    public boolean isEmpty() { return items.isEmpty(); }
}
