// Stand-in for net.minecraft.world.item.crafting.CraftingRecipe: holds only what vectoritems calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<?> getType() { return RecipeType.CRAFTING; }

    /** What stays in the grid after crafting: each ingredient's remainder item (a bucket for a milk bucket, …). */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < out.size(); i++) {
            Item it = input.getItem(i).getItem();
            if (it.hasCraftingRemainingItem()) out.set(i, new ItemStack(it.getCraftingRemainingItem()));
        }
        return out;
    }
}
