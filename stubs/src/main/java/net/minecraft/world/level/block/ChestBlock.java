// Stand-in for net.minecraft.world.level.block.ChestBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A chest; two side by side facing the same way join into one (LEFT + RIGHT). */
public class ChestBlock extends BaseEntityBlock {
    /**
     * Keeps only facing and chest type, without the game's waterlogged property.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(ChestBlock::new); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, TYPE); }
    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    /** The side the other half is on: LEFT has it clockwise of the facing, RIGHT counter-clockwise. */
    public static Direction getConnectedDirection(BlockState s) {
        Direction f = s.getValue(FACING);
        return s.getValue(TYPE) == ChestType.LEFT ? f.getClockWise() : f.getCounterClockWise();
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        BlockState s = defaultBlockState().setValue(FACING, facing);
        // Sneaking always gives a single chest here, whereas the game then joins the new chest to
        // a single chest whose side was clicked.
        if (ctx.isSecondaryUseActive()) return s;
        for (ChestType t : new ChestType[]{ChestType.LEFT, ChestType.RIGHT}) {
            BlockState probe = s.setValue(TYPE, t);
            BlockState other = ctx.getLevel().getBlockState(ctx.getClickedPos().relative(getConnectedDirection(probe)));
            if (other.is(this) && other.getValue(FACING) == facing && other.getValue(TYPE) == ChestType.SINGLE) return probe;
        }
        return s;
    }
    @Override protected BlockState updateShape(BlockState s, Direction d, BlockState n, LevelAccessor l, BlockPos p, BlockPos np) {
        if (!d.getAxis().isHorizontal()) return s;
        if (s.getValue(TYPE) == ChestType.SINGLE) {
            if (n.is(this) && n.getValue(FACING) == s.getValue(FACING) && n.getValue(TYPE) != ChestType.SINGLE
                    && getConnectedDirection(n) == d.getOpposite())
                return s.setValue(TYPE, n.getValue(TYPE) == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT);
        } else if (getConnectedDirection(s) == d && !n.is(this)) {
            return s.setValue(TYPE, ChestType.SINGLE);
        }
        return s;
    }

    /** The chest's inventory, both halves joined for a double chest (left half first). */
    public static Container getContainer(ChestBlock block, BlockState s, Level level, BlockPos pos, boolean ignoreBlocked) {
        // The ignoreBlocked flag is ignored and no chest counts as blocked, unlike the game, which
        // gives null for a blocked chest unless told to ignore it.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity self)) return null;
        if (s.getValue(TYPE) == ChestType.SINGLE) return self;
        BlockPos op = pos.relative(getConnectedDirection(s));
        if (!(level.getBlockEntity(op) instanceof ChestBlockEntity other)) return self;
        return s.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(self, other) : new CompoundContainer(other, self);
    }
}
