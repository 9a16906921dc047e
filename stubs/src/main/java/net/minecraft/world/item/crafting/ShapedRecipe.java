// Stand-in for net.minecraft.world.item.crafting.ShapedRecipe: holds only what vectoritems calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A pattern of ingredients (trimmed, row by row) that must fill the trimmed grid exactly, as is or mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    private final int width, height;
    private final List<Ingredient> pattern;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Ingredient> pattern, ItemStack result) {
        this.width = width; this.height = height; this.pattern = pattern; this.result = result;
    }

    @Override public boolean matches(CraftingInput in, Level level) {
        if (in.width() != width || in.height() != height) return false;
        return fits(in, false) || fits(in, true);
    }
    private boolean fits(CraftingInput in, boolean mirrored) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            Ingredient ing = pattern.get((mirrored ? width - 1 - x : x) + y * width);
            if (!ing.test(in.getItem(x, y))) return false;
        }
        return true;
    }
    @Override public ItemStack assemble(CraftingInput in, HolderLookup.Provider registries) { return result.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
}
