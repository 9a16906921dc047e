// Stand-in for net.minecraft.world.level.block.BushBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A small plant without collision. */
public class BushBlock extends Block {
    /**
     * Adds no check on the block below, unlike the real BushBlock, which decides whether the plant
     * can survive there.
     */
    public BushBlock(BlockBehaviour.Properties p) { super(p); }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return box(2, 0, 2, 14, 13, 14); }
}
