/*
 * Defines an emitter block that attaches to a floor, wall or ceiling, keeps its hologram tint in a
 * block entity, and cycles that tint when right-clicked. Placement and neighbour updates both rely
 * on getDirection, which turns FACE and FACING into the direction the emitter points: placement
 * takes the first looking direction whose support can hold the emitter, and updateShape removes
 * the block once that support is gone. Outline shapes are built once when the class loads, from
 * three north-facing prototypes rotated to each horizontal facing. Collision is empty.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Holo emitter. Can be attached to a floor, wall, or ceiling; right-clicking with
 *  cyan, white or red dye, or with an empty hand, cycles the hologram tint. */
public class HoloEmitterBlock extends BaseEntityBlock {
    public static final MapCodec<HoloEmitterBlock> CODEC = simpleCodec(HoloEmitterBlock::new);
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** precomputed shapes per attach face and horizontal facing. */
    private static final Map<AttachFace, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    public HoloEmitterBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(stateDefinition.any()
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING);
    }

    /** the direction the emitter points; the support block lies opposite to it. */
    public static Direction getDirection(BlockState state) {
        // For floor and ceiling mounts the result ignores FACING, so FACING there only picks which
        // rotated outline is used; a CEILING state, for example, points DOWN and its support is
        // the block above.
        return switch (state.getValue(FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            default -> state.getValue(FACING);
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Directions arrive nearest-first from where the player looks, and the first state that
        // can survive wins. Looking up gives a ceiling mount; looking north gives a wall mount
        // facing south, with its support to the north.
        for (Direction d : ctx.getNearestLookingDirections()) {
            BlockState st;
            if (d.getAxis() == Direction.Axis.Y) {
                // Floor and ceiling states still store a FACING, the opposite of the player's
                // horizontal direction, so the outline turns toward the player.
                st = defaultBlockState().setValue(FACE, d == Direction.UP ? AttachFace.CEILING : AttachFace.FLOOR)
                        .setValue(FACING, ctx.getHorizontalDirection().getOpposite());
            } else {
                st = defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, d.getOpposite());
            }
            if (st.canSurvive(ctx.getLevel(), ctx.getClickedPos())) return st;
        }
        // If no looking direction gives a supported state, null is returned, which cancels the
        // placement.
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction d = getDirection(state);
        // The support is the block behind the emitter, opposite its pointing direction, and it
        // must offer a sturdy centre on the face that touches the emitter.
        return Block.canSupportCenter(world, pos.relative(d.getOpposite()), d);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only an update from the support side can break the emitter: for a wall emitter facing
        // south that means a change to the north. If the support can no longer hold it, the block
        // becomes air.
        return getDirection(state).getOpposite() == direction && !state.canSurvive(world, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns and FACE is kept, so a floor or ceiling emitter still points up or
        // down and just spins its outline.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Both lookups always succeed, because every AttachFace has a map and spin fills each map
        // with all four horizontal directions.
        return SHAPES.get(state.getValue(FACE)).get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new HoloEmitterBlockEntity(pos, state); }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // An empty collision shape lets players and mobs walk through the emitter, while getShape
        // still gives it an outline for targeting.
        return Shapes.empty();
    }

    // shapes (north-facing prototypes, rotated) ---------------------------

    private static Map<AttachFace, Map<Direction, VoxelShape>> buildShapes() {
        VoxelShape floor = Shapes.or(
                Block.box(5, 0, 5, 11, 2, 11),
                Block.box(7, 2, 7, 9, 3, 9));
        VoxelShape wall = Shapes.or(
                Block.box(5, 5, 14, 11, 11, 16),
                Block.box(7.25, 7.25, 11, 8.75, 8.75, 14),
                Block.box(5.75, 5.75, 9.5, 10.25, 10.25, 11),
                Block.box(7, 7, 9, 9, 9, 9.5));
        VoxelShape ceiling = Shapes.or(
                Block.box(5, 14, 5, 11, 16, 11),
                Block.box(7.25, 11, 7.25, 8.75, 14, 8.75),
                Block.box(5.75, 9.5, 5.75, 10.25, 11, 10.25),
                Block.box(7, 9, 7, 9, 9.5, 9));

        Map<AttachFace, Map<Direction, VoxelShape>> out = new EnumMap<>(AttachFace.class);
        out.put(AttachFace.FLOOR, spin(floor));
        out.put(AttachFace.WALL, spin(wall));
        out.put(AttachFace.CEILING, spin(ceiling));
        return out;
    }

    /** horizontal y-rotations of a north-facing shape (the facing axis). */
    private static Map<Direction, VoxelShape> spin(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            if (d.getAxis() == Direction.Axis.Y) continue;
            out.put(d, rotateY(north, d));
        }
        return out;
    }

    private static VoxelShape rotateY(VoxelShape shape, Direction dir) {
        final VoxelShape[] acc = {Shapes.empty()};
        // forAllBoxes yields unit coordinates (0 to 1), so each box turns about the block centre
        // by taking 1 minus a coordinate. For EAST, the wall back plate at x 5/16 to 11/16, z
        // 14/16 to 1 becomes x 0 to 2/16, z 5/16 to 11/16, which is the west side, opposite the
        // facing.
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double ax0, az0, ax1, az1;
            switch (dir) {
                case EAST -> { ax0 = 1 - z1; az0 = x0; ax1 = 1 - z0; az1 = x1; }
                case SOUTH -> { ax0 = 1 - x1; az0 = 1 - z1; ax1 = 1 - x0; az1 = 1 - z0; }
                case WEST -> { ax0 = z0; az0 = 1 - x1; ax1 = z1; az1 = 1 - x0; }
                // NORTH falls through to this case and keeps the prototype unchanged; y is never
                // altered, so only turns about the vertical axis occur.
                default -> { ax0 = x0; az0 = z0; ax1 = x1; az1 = z1; }
            }
            acc[0] = Shapes.or(acc[0], Shapes.box(ax0, y0, az0, ax1, y1, az1));
        });
        return acc[0].optimize();
    }

    // right-click cycles tint -----------------------------------------------------

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Without the matching block entity there is no tint to change, so the click passes on.
        if (!(world.getBlockEntity(pos) instanceof HoloEmitterBlockEntity be)) return InteractionResult.PASS;

        // any other held item passes
        ItemStack held = player.getMainHandItem();
        // An empty main hand counts the same as cyan, white or red dye. The dye colour does not
        // choose the tint; each accepted click steps to the next one.
        boolean dye = held.is(Items.CYAN_DYE) || held.is(Items.WHITE_DYE) || held.is(Items.RED_DYE) || held.isEmpty();
        if (!dye) return InteractionResult.PASS;

        // The client only reports success; the tint changes on the server and reaches clients
        // through the block entity's update.
        if (world.isClientSide) return InteractionResult.SUCCESS;

        int t = be.cycleTint();
        // Indexes match the values 0 to 3 that cycleTint returns, so a tint of 2 shows WHITE.
        String[] name = {"THEME", "CYAN", "WHITE", "RED"};
        player.displayClientMessage(Component.literal("EMITTER  TINT  " + name[t]), true);
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.4f, 1.6f);
        return InteractionResult.SUCCESS;
    }
}
