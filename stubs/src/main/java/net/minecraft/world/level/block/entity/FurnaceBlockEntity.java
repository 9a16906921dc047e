// Stand-in for net.minecraft.world.level.block.entity.FurnaceBlockEntity: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.FURNACE, pos, state); }

    @Override protected Component getDefaultName() { return Component.translatable("container.furnace"); }
}
