// Stand-in for net.minecraft.world.level.block.entity.ChestBlockEntity: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state, 27); }

    @Override protected Component getDefaultName() { return Component.translatable("container.chest"); }
}
