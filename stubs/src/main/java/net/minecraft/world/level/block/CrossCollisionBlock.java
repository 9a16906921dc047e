// Stand-in for net.minecraft.world.level.block.CrossCollisionBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A post with arms toward connected sides (panes, bars, fences). */
public abstract class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH, EAST = BlockStateProperties.EAST,
            SOUTH = BlockStateProperties.SOUTH, WEST = BlockStateProperties.WEST, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION =
            Map.of(Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

    protected CrossCollisionBlock(BlockBehaviour.Properties p) { super(p); }

    /**
     * One fixed pane-sized shape serves every subclass here, while the game's class builds its
     * outline and separate collision shapes from sizes given to its constructor, so fences get a
     * taller collision box there.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        VoxelShape out = box(7, 0, 7, 9, 16, 9);
        if (s.getValue(NORTH)) out = Shapes.or(out, box(7, 0, 0, 9, 16, 7));
        if (s.getValue(SOUTH)) out = Shapes.or(out, box(7, 0, 9, 9, 16, 16));
        if (s.getValue(WEST)) out = Shapes.or(out, box(0, 0, 7, 7, 16, 9));
        if (s.getValue(EAST)) out = Shapes.or(out, box(9, 0, 7, 16, 16, 9));
        return out;
    }
}
