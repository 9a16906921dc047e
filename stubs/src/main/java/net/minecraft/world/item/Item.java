// Stand-in for net.minecraft.world.item.Item: holds only what vectoritems calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

/**
 * Settings are plain fields here, not the data components the game's Item keeps.
 */
public class Item implements ItemLike {
    private final int maxStackSize, maxDamage;
    private final Item craftingRemainingItem;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftRemainder;
    }

    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    /** Plain items are no tool: only a tool item mines a block that needs one. */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return false; }
    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }
    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }
    public String getDescriptionId() { return getOrCreateDescriptionId(); }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /** Use on a block after the block itself did not take the click. */
    public InteractionResult useOn(UseOnContext ctx) { return InteractionResult.PASS; }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).getPath(); }

    /**
     * Holds only stack size, durability and crafting remainder; the game's builder also sets
     * rarity, food, fire resistance and other components.
     */
    public static class Properties {
        int maxStackSize = 64, maxDamage;
        Item craftRemainder;

        public Properties stacksTo(int n) { maxStackSize = n; return this; }
        public Properties durability(int d) { maxDamage = d; maxStackSize = 1; return this; }
        public Properties craftRemainder(Item i) { craftRemainder = i; return this; }
    }
}
