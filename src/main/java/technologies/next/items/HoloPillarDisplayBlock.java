/*
 * Builds a two-block-tall display whose halves are kept as a pair: placement checks for room above
 * and support below, setPlacedBy then writes the upper half, and updateShape removes either half
 * once its partner or its support is gone. Only the lower half holds a block entity, so clicks on
 * either half are redirected through basePos before they reach the shared dye handler or read the
 * theme. Outline and collision shapes come from pixel boxes authored facing north; these are
 * unioned per half and rotated once, at class load, into a table keyed by half and facing.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Pillar Holo-Display — a double-height, horizontally facing block. The
 * {@link HoloDisplayBlockEntity} lives in the lower half only.
 */
public class HoloPillarDisplayBlock extends BaseEntityBlock {
    public static final MapCodec<HoloPillarDisplayBlock> CODEC = simpleCodec(HoloPillarDisplayBlock::new);

    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The screen's size and placement (north-facing local space). */
    public static final float SCREEN_W = 0.85F, SCREEN_H = 1.55F;
    public static final float SCREEN_Y0 = 5.0F, SCREEN_Z = 6.5F;

    // ── Authored model (north-facing boxes in pixels; (x0,y0,z0,x1,y1,z1)) ──
    private static final float[][] BOX_LOWER = {
            {3.5F, 0.0F, 7.5F, 12.5F, 1.2F, 14.0F},  // plinth
            {4.6F, 1.2F, 9.2F, 11.4F, 2.2F, 13.6F},  // pedestal
            {6.4F, 2.2F, 10.4F, 9.6F, 16.0F, 13.6F}, // shaft
            {6.4F, 6.4F, 7.0F, 9.6F, 8.4F, 10.4F},   // rib between shaft and panel
            {1.2F, 5.0F, 6.0F, 14.8F, 16.0F, 7.0F},  // wide thin front panel
    };
    /**
     * Coordinates are local to the upper block, so y 0 here continues y 16 of the lower half: the
     * shaft runs 2.2–16 below and 0–12 above, a 25.8-pixel column with the same x/z footprint in
     * both halves.
     */
    private static final float[][] BOX_UPPER = {
            {6.4F, 0.0F, 10.4F, 9.6F, 12.0F, 13.6F}, // the shaft continues
            {6.4F, 8.0F, 7.0F, 9.6F, 10.0F, 10.4F},  // rib between shaft and panel
            {6.6F, 12.0F, 10.6F, 9.4F, 12.8F, 13.4F},// shallow cap on the shaft
            {1.2F, 0.0F, 6.0F, 14.8F, 13.8F, 7.0F},  // the front panel continues
    };

    /**
     * Must stay declared after BOX_LOWER and BOX_UPPER, because static fields initialize in
     * textual order and buildShapes reads both arrays; moved above them, it would see null arrays
     * and class loading would fail.
     */
    private static final Map<DoubleBlockHalf, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    public HoloPillarDisplayBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // The default is lower and north-facing, matching the orientation the boxes are authored
        // in.
        registerDefaultState(stateDefinition.any()
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING);
    }

    /**
     * The lower half's position, whichever half is targeted — the block entity lives at the
     * base only.
     */
    public static BlockPos basePos(BlockState state, BlockPos pos) {
        // Relies on the pair invariant that updateShape maintains: an upper half always sits
        // directly on its lower half.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos at = ctx.getClickedPos();
        Level w = ctx.getLevel();
        // Returning null cancels placement. The build height is exclusive, so with a maximum of
        // 320 a click at y 319 is refused, because the upper half would land outside the world.
        // The click is also refused when the cell above cannot be replaced.
        if (at.getY() >= w.getMaxBuildHeight() - 1 || !w.getBlockState(at.above()).canBeReplaced(ctx)) {
            return null;
        }
        BlockState state = defaultBlockState()
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        // This runs the lower-half branch of canSurvive, so the base must have a supporting center
        // below before anything is placed.
        return state.canSurvive(w, at) ? state : null;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only the lower half is placed by the item, so the upper half is written here. UPDATE_ALL
        // notifies neighbours and clients, and from then on the upper half passes canSurvive
        // because its base exists.
        world.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockState below = world.getBlockState(pos.below());
            // An upper half is valid only directly above a lower half of this same block.
            return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
        }
        // The lower half needs a block below that supports its center.
        return canSupportCenter(world, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // Is true only for the lower half looking UP or the upper half looking DOWN, because the
        // comparison tests whether "is lower" equals "looks up". Example: upper half with
        // direction DOWN gives false == false, so true.
        boolean towardPartner = direction.getAxis() == Direction.Axis.Y
                && half == DoubleBlockHalf.LOWER == (direction == Direction.UP);
        if (towardPartner) {
            // The partner half vanished: follow it out.
            return neighborState.is(this) && neighborState.getValue(HALF) != half
                    ? state : Blocks.AIR.defaultBlockState();
        }
        // The lower half's DOWN update never matches towardPartner, so the loss of support is
        // handled by this separate check.
        if (half == DoubleBlockHalf.LOWER && direction == Direction.DOWN && !state.canSurvive(world, pos)) {
            return Blocks.AIR.defaultBlockState(); // the support was removed: the display drops whole
        }
        return super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // Creative break of the top half clears the base too.
        if (!world.isClientSide && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos below = pos.below();
            BlockState bs = world.getBlockState(below);
            if (bs.is(this) && bs.getValue(HALF) == DoubleBlockHalf.LOWER) {
                world.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                world.levelEvent(player, 2001, below, Block.getId(bs));
            }
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is expressed as the rotation it implies for the current facing, so only
        // FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // SHAPES holds only the four horizontal directions, which are the only values FACING can
        // take, so this lookup never misses.
        return SHAPES.get(state.getValue(HALF)).get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Collision uses the same rotated boxes as the outline, so entities bump into the visible
        // model rather than a full cube.
        return SHAPES.get(state.getValue(HALF)).get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half gets no block entity, so code that wants display state must go through
        // basePos.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new HoloPillarDisplayBlockEntity(pos, state) : null;
    }

    /** Item use goes to the shared dye handler, applied at the base. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A click on the upper half is applied at the base, where the block entity lives.
        return HoloDisplayBlockEntity.useDye(stack, world, basePos(state, pos), player, "PILLAR");
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; sound and message are produced on the server.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        BlockPos at = basePos(state, pos);
        // Falls back to theme 0 when no display entity is found at the base.
        int theme = (world.getBlockEntity(at) instanceof HoloDisplayBlockEntity be) ? be.theme() : 0;
        world.playSound(null, at, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.5F, 1.2F);
        // The true flag shows the text in the action bar instead of chat.
        player.displayClientMessage(Component.literal("PILLAR  FIXED  "
                + state.getValue(FACING).getSerializedName().toUpperCase()
                + "  ·  THEME " + HoloDisplayBlockEntity.themeName(theme)).withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }

    private static Map<DoubleBlockHalf, Map<Direction, VoxelShape>> buildShapes() {
        Map<DoubleBlockHalf, Map<Direction, VoxelShape>> out = new EnumMap<>(DoubleBlockHalf.class);
        // Each half is unioned first and then rotated, giving four shapes per half.
        out.put(DoubleBlockHalf.LOWER, spin(union(BOX_LOWER)));
        out.put(DoubleBlockHalf.UPPER, spin(union(BOX_UPPER)));
        return out;
    }

    private static VoxelShape union(float[][] boxes) {
        VoxelShape acc = Shapes.empty();
        for (float[] p : boxes) {
            // Block.box takes 0–16 pixel units and scales them to a unit cube, so the plinth's x
            // 3.5 becomes 0.21875.
            acc = Shapes.or(acc, Block.box(p[0], p[1], p[2], p[3], p[4], p[5]));
        }
        // Optimizing merges the boxes that touch, so each shape query later walks fewer boxes.
        return acc.optimize();
    }

    private static Map<Direction, VoxelShape> spin(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            // Vertical directions are skipped, because FACING is horizontal-only.
            if (d.getAxis() != Direction.Axis.Y) {
                out.put(d, rotateY(north, d));
            }
        }
        return out;
    }

    /** North-facing shape turned about the vertical axis to face {@code dir}: north is unchanged,
     *  east maps (x, z) → (1 − z, x). */
    private static VoxelShape rotateY(VoxelShape shape, Direction dir) {
        // A one-element array holds the running union, because the lambda cannot reassign a local
        // variable.
        VoxelShape[] acc = {Shapes.empty()};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double ax0, az0, ax1, az1;
            switch (dir) {
                // A quarter turn: new x = 1 − old z, new z = old x. Min and max are taken from the
                // opposite ends, so the bounds stay ordered. Example: the front panel at z
                // 0.375–0.4375 lands at x 0.5625–0.625.
                case EAST -> { ax0 = 1 - z1; az0 = x0; ax1 = 1 - z0; az1 = x1; }
                // A half turn mirrors both axes, again swapping the ends so that each minimum
                // stays below its maximum.
                case SOUTH -> { ax0 = 1 - x1; az0 = 1 - z1; ax1 = 1 - x0; az1 = 1 - z0; }
                // The turn opposite to east: new x = old z, new z = 1 − old x.
                case WEST -> { ax0 = z0; az0 = 1 - x1; ax1 = z1; az1 = 1 - x0; }
                default -> { ax0 = x0; az0 = z0; ax1 = x1; az1 = z1; }
            }
            acc[0] = Shapes.or(acc[0], Shapes.box(ax0, y0, az0, ax1, y1, az1));
        });
        return acc[0].optimize();
    }
}
