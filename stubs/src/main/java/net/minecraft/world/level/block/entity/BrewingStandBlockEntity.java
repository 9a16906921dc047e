// Stand-in for net.minecraft.world.level.block.entity.BrewingStandBlockEntity: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** Slots: 0..2 bottles, 3 ingredient, 4 fuel. */
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BREWING_STAND, pos, state, 5); }

    @Override protected Component getDefaultName() { return Component.translatable("container.brewing"); }
}
