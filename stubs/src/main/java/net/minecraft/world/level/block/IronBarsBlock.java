// Stand-in for net.minecraft.world.level.block.IronBarsBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Panes and bars: join toward other panes and toward solid blocks. */
public class IronBarsBlock extends CrossCollisionBlock {
    public static final MapCodec<IronBarsBlock> CODEC = simpleCodec(IronBarsBlock::new);

    public IronBarsBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    public MapCodec<? extends IronBarsBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED); }

    /**
     * This leaves out the game's wall tag and its connection exceptions, so walls do not join
     * here.
     */
    public final boolean attachsTo(BlockState s, boolean solidFace) { return solidFace || s.getBlock() instanceof IronBarsBlock; }

    private BlockState connect(BlockState s, BlockGetter level, BlockPos pos) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            BlockState ns = level.getBlockState(n);
            // This and updateShape use isSolidRender, where the game asks whether the neighbour's
            // facing side is sturdy.
            s = s.setValue(PROPERTY_BY_DIRECTION.get(d), attachsTo(ns, ns.isSolidRender(level, n)));
        }
        return s;
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return connect(defaultBlockState(), ctx.getLevel(), ctx.getClickedPos());
    }
    @Override protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
        if (!d.getAxis().isHorizontal()) return s;
        return s.setValue(PROPERTY_BY_DIRECTION.get(d), attachsTo(n, n.isSolidRender(l, np)));
    }
    @Override protected boolean skipRendering(BlockState s, BlockState n, Direction d) {
        // Faces toward the same block above or below are not skipped here, unlike the game.
        if (n.is(this) && d.getAxis().isHorizontal()) {
            return s.getValue(PROPERTY_BY_DIRECTION.get(d)) && n.getValue(PROPERTY_BY_DIRECTION.get(d.getOpposite()));
        }
        return super.skipRendering(s, n, d);
    }
}
