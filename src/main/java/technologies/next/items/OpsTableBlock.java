/*
 * A 2×2 table built from four blocks that share one facing, each tagged with its part, with the
 * block entity only in the CORE cell. Placement first checks that the three companion cells are
 * free, then fills them once the core is set. After that, updateShape turns every cell to air as
 * soon as any cell of the table stops matching. corePos inverts cellOf, so use and breaking on any
 * cell reach the core's block entity.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The 2×2 map ops table: a CORE cell holding the {@link OpsTableBlockEntity} plus three companion
 * cells. Breaking any cell breaks the whole table; sneak-use re-centres the map.
 *
 * <p>Local right is {@code facing.getCounterClockWise()}, back is {@code facing.getOpposite()}.
 */
public class OpsTableBlock extends BaseEntityBlock {
    public static final MapCodec<OpsTableBlock> CODEC = simpleCodec(OpsTableBlock::new);
    /**
     * The table's front direction; placement sets it to point back at the placer, and every cell
     * of one table carries the same value.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The four cells of the table. */
    public enum TablePart implements StringRepresentable {
        CORE("core"), RIGHT("right"), BACK("back"), DIAG("diag");

        private final String name;

        TablePart(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /**
     * The serialized names "core", "right", "back" and "diag" are the values stored in block
     * states, so renaming them changes saved worlds.
     */
    public static final EnumProperty<TablePart> PART = EnumProperty.create("part", TablePart.class);

    /** Deck-surface height (px); the slab top. */
    public static final float DECK_H = 2;

    /** Deck slab only, used for both outline and collision. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, DECK_H, 16);

    /**
     * CORE is left out because the clicked cell becomes the core through normal placement; only
     * these three cells are checked and filled by hand.
     */
    private static final TablePart[] COMPANIONS = {TablePart.RIGHT, TablePart.BACK, TablePart.DIAG};

    public OpsTableBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH)
                .setValue(PART, TablePart.CORE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Local right: {@code facing.getCounterClockWise()}. */
    private static Direction rightward(Direction facing) {
        // Example: facing NORTH gives WEST as right, and the back is SOUTH.
        return facing.getCounterClockWise();
    }

    /** The world cell a part sits in when the table stands facing {@code facing}. */
    public static BlockPos cellOf(BlockPos core, Direction facing, TablePart part) {
        // Example: with the core at (0,0,0) facing NORTH, RIGHT is (-1,0,0), BACK is (0,0,1) and
        // DIAG is (-1,0,1).
        Direction right = rightward(facing);
        Direction back = facing.getOpposite();
        return switch (part) {
            case CORE -> core;
            case RIGHT -> core.relative(right);
            case BACK -> core.relative(back);
            case DIAG -> core.relative(right).relative(back);
        };
    }

    /** Resolve any cell of an assembled table to its CORE cell (the block entity's cell). */
    public static BlockPos corePos(BlockState state, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Left and front are the opposites of right and back, so each case steps from a part back
        // to the core. Example: DIAG at (-1,0,1) facing NORTH moves east, then north, to (0,0,0).
        Direction left = rightward(facing).getOpposite(), front = facing;
        return switch (state.getValue(PART)) {
            case CORE -> pos;
            case RIGHT -> pos.relative(left);
            case BACK -> pos.relative(front);
            case DIAG -> pos.relative(left).relative(front);
        };
    }

    /**
     * True when probe is any of the four cells, the core included.
     */
    private static boolean ownCell(BlockPos core, Direction facing, BlockPos probe) {
        for (TablePart p : TablePart.values()) {
            if (cellOf(core, facing, p).equals(probe)) return true;
        }
        return false;
    }

    /** True when the whole 2×2×1 table is assembled facing {@code facing}. */
    private boolean intact(LevelAccessor world, BlockPos core, Direction facing) {
        for (TablePart part : TablePart.values()) {
            BlockState st = world.getBlockState(cellOf(core, facing, part));
            // A cell with the wrong block, a different facing or the wrong part counts as broken,
            // so a rotated or mismatched block never passes for part of the table.
            if (!st.is(this) || st.getValue(FACING) != facing || st.getValue(PART) != part) return false;
        }
        return true;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction facing = ctx.getHorizontalDirection().getOpposite(); // table front points at the player
        Level world = ctx.getLevel();
        BlockPos core = ctx.getClickedPos();
        for (TablePart part : COMPANIONS) {
            BlockPos at = cellOf(core, facing, part);
            // Returning null cancels the placement when any companion cell is occupied or lies
            // outside the world border.
            if (!world.getBlockState(at).canBeReplaced(ctx) || !world.getWorldBorder().isWithinBounds(at)) return null;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, TablePart.CORE);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        if (world.isClientSide) return;
        Direction facing = state.getValue(FACING);
        for (TablePart part : COMPANIONS) {
            // UPDATE_KNOWN_SHAPE skips shape updates while the table is only half built. Otherwise
            // the core's updateShape would find the table incomplete and turn its cells back to
            // air.
            world.setBlock(cellOf(pos, facing, part), state.setValue(PART, part), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // Once all four cells exist, neighbours of the core are notified and its neighbour shapes
        // refreshed.
        world.blockUpdated(pos, Blocks.AIR);
        state.updateNeighbourShapes(world, pos, Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        Direction facing = state.getValue(FACING);
        BlockPos core = corePos(state, pos);
        // Changes outside the table go to the default handling; only a change in one of the
        // table's own cells can collapse it.
        if (!ownCell(core, facing, neighborPos)) return super.updateShape(state, direction, neighborState, world, pos, neighborPos);
        // A cell that turns to air sends shape updates to its own neighbours. So breaking one cell
        // spreads until all four are gone; DIAG falls through RIGHT or BACK, since it does not
        // touch the core.
        return intact(world, core, facing) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking a companion clears the core first with drops suppressed and shows
        // its break particles. The update spread then removes the remaining cells.
        if (!world.isClientSide && player.isCreative() && state.getValue(PART) != TablePart.CORE) {
            BlockPos core = corePos(state, pos);
            BlockState cs = world.getBlockState(core);
            if (cs.is(this) && cs.getValue(PART) == TablePart.CORE) {
                world.setBlock(core, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                world.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, core, Block.getId(cs));
            }
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; parts are relative to facing, so the layout turns with it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Each cell shows the same 2-px slab, so the four cells read as one deck.
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the core has a block entity; any lookup from another cell must go through corePos
        // first.
        return state.getValue(PART) == TablePart.CORE ? new OpsTableBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success without acting; the server does the work.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        BlockPos core = corePos(state, pos);
        if (!(world.getBlockEntity(core) instanceof OpsTableBlockEntity be)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) { // sneak-use re-centres the map
            be.home();
            world.playSound(null, core, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.55f, 0.62f);
            player.displayClientMessage(Component.translatable("message.vectoritems.map_offset_home")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        // A plain use without sneaking also succeeds but does nothing here.
        return InteractionResult.SUCCESS;
    }
}
