// Stand-in for net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** Slots: 0 input, 1 fuel, 2 result. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected int litTime, litDuration, cookingProgress, cookingTotalTime = 200;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 3); }

    /** Burn ticks per fuel item (the game's fuel table, where the stand-in has the item). */
    public static Map<Item, Integer> getFuel() {
        Map<Item, Integer> m = new LinkedHashMap<>();
        // Only coal and charcoal are fuel here, at 1600 ticks each, where the game's table lists
        // many items.
        m.put(Items.COAL, 1600);
        m.put(Items.CHARCOAL, 1600);
        return m;
    }
    public static boolean isFuel(ItemStack s) { return getFuel().containsKey(s.getItem()); }

    @Override protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        t.putShort("BurnTime", (short) litTime); t.putShort("CookTime", (short) cookingProgress); t.putShort("CookTimeTotal", (short) cookingTotalTime);
    }
    @Override protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        // litDuration is not restored here, while the game recomputes it from the fuel slot.
        litTime = t.getShort("BurnTime"); cookingProgress = t.getShort("CookTime"); cookingTotalTime = t.getShort("CookTimeTotal");
    }
}
