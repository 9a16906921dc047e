/*
 * Mounts a block on the wall, floor or ceiling of a supporting block, picks its orientation from
 * where the placing player looks, and turns to air when that support goes. The state pairs an
 * attach face with a horizontal facing, and getDirection reduces the pair to one outward direction
 * that placement, survival and neighbour updates all share. Outline shapes are built once for
 * every face and facing from north-modelled boxes, and there is no collision. Server-side clicks
 * call the sign block entity's cycle or reset method and report the mode, and a server-only ticker
 * drives that entity.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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

/**
 * A small holo-sign mount that attaches to a wall, floor or ceiling. Clicking
 * cycles its display mode; shift-clicking resets it to auto.
 */
public class HoloSignBlock extends BaseEntityBlock {

    public static final MapCodec<HoloSignBlock> CODEC = simpleCodec(HoloSignBlock::new);

    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Built once at class load; buildShapes fills all three faces and spin fills all four
     * horizontal facings, so the lookup in getShape finds a shape for every state this block can
     * hold.
     */
    private static final Map<AttachFace, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    public HoloSignBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(stateDefinition.any()
            .setValue(FACE, AttachFace.WALL)
            .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING);
    }

    /** Outward direction of the mount; the supporting block lies opposite to it. */
    public static Direction getDirection(BlockState state) {
        // The support lies opposite the result: a ceiling mount points DOWN with its support
        // above, and a floor mount points UP with its support below.
        return switch (state.getValue(FACE)) {
            case CEILING -> Direction.DOWN;
            case FLOOR -> Direction.UP;
            default -> state.getValue(FACING);
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Directions come nearest-first from the player's view, and the first one whose state can
        // survive wins. Looking north gives a WALL state facing SOUTH, so the support must be the
        // block to the north. Looking up gives CEILING, with FACING turned toward the player.
        for (Direction d : ctx.getNearestLookingDirections()) {
            BlockState st = d.getAxis() == Direction.Axis.Y
                ? defaultBlockState()
                .setValue(FACE, d == Direction.UP ? AttachFace.CEILING : AttachFace.FLOOR)
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                : defaultBlockState()
                .setValue(FACE, AttachFace.WALL)
                .setValue(FACING, d.getOpposite());
            if (st.canSurvive(ctx.getLevel(), ctx.getClickedPos())) return st;
        }
        // No direction offered support, so the placement is refused.
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction d = getDirection(state);
        // Checks that the neighbour behind the mount can hold something at the centre of its face
        // d. For a floor mount (d = UP), this is the top face of the block below.
        return Block.canSupportCenter(world, pos.relative(d.getOpposite()), d);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only an update from the supporting side can break the mount, and only when that support
        // no longer holds; any other neighbour change keeps the state.
        return getDirection(state).getOpposite() == direction && !state.canSurvive(world, pos)
            ? Blocks.AIR.defaultBlockState()
            : super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns, so floor and ceiling mounts keep their face and just spin about the
        // vertical axis.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is applied as the rotation it implies for the current facing, which reuses
        // rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACE)).get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Entities pass through the mount, while the outline from getShape still allows targeting
        // and clicking.
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloSignBlockEntity(pos, state);
    }

    /** Plain click cycles the display mode; shift-click resets to auto. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Without a matching block entity the click is passed on to other handlers.
        if (!(world.getBlockEntity(pos) instanceof HoloSignBlockEntity be))
            return InteractionResult.PASS;
        // The client only reports success; the mode change, sound and message all happen on the
        // server.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            be.resetContext();
            world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.4f, 1.2f);
            say(player, "HOLO-SIGN  MODE  AUTO");
        } else {
            be.cycleContext();
            world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.4f, 1.5f);
            // A negative value means auto; otherwise it indexes CTX_NAMES.
            int c = be.locked();
            say(player, "HOLO-SIGN  MODE  " + (c < 0 ? "AUTO" : HoloSignBlockEntity.CTX_NAMES[c]));
        }
        return InteractionResult.SUCCESS;
    }

    private static void say(Player player, String s) {
        // The true flag puts the text on the action bar rather than in chat.
        player.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.AQUA), true);
    }

    /* Ticks on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // A null ticker on the client means no client ticks. The helper yields a ticker only when
        // the type matches HOLO_SIGN_BE.
        return world.isClientSide ? null
            : createTickerHelper(type, VectorItems.HOLO_SIGN_BE,
                (l, p, s, e) -> HoloSignBlockEntity.serverTick(l, p, s, e));
    }

    /**
     * Block.box takes sixteenths. In the north-modelled wall shape the plate fills z 14..16
     * against the south edge, so the support lies south, and the nub sticks out north toward z
     * 13.4.
     */
    private static Map<AttachFace, Map<Direction, VoxelShape>> buildShapes() {
        /* Mount plate plus a small nub in front of it. */
        VoxelShape wall = Shapes.or(
            Block.box(6.5, 6.5, 14, 9.5, 9.5, 16),
            Block.box(7.25, 7.25, 13.4, 8.75, 8.75, 14));
        VoxelShape floor = Shapes.or(
            Block.box(6.5, 0, 6.5, 9.5, 2, 9.5),
            Block.box(7.25, 2, 7.25, 8.75, 2.6, 8.75));
        VoxelShape ceiling = Shapes.or(
            Block.box(6.5, 14, 6.5, 9.5, 16, 9.5),
            Block.box(7.25, 13.4, 7.25, 8.75, 14, 8.75));
        Map<AttachFace, Map<Direction, VoxelShape>> out = new EnumMap<>(AttachFace.class);
        out.put(AttachFace.WALL, spin(wall));
        out.put(AttachFace.FLOOR, spin(floor));
        out.put(AttachFace.CEILING, spin(ceiling));
        return out;
    }

    /**
     * Only the four horizontal directions are filled, which matches the values FACING can take.
     */
    private static Map<Direction, VoxelShape> spin(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values())
            if (d.getAxis() != Direction.Axis.Y)
                out.put(d, rotateY(north, d));
        return out;
    }

    /** Rotate a shape that's modelled facing NORTH to the requested horizontal direction. */
    private static VoxelShape rotateY(VoxelShape shape, Direction dir) {
        // A one-element array lets the lambda replace the accumulated shape.
        VoxelShape[] acc = {Shapes.empty()};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double ax0, az0, ax1, az1;
            switch (dir) {
                // Each case turns the box about the block centre in 0..1 units. With EAST, (x, z)
                // becomes (1 - z, x), so the wall plate x 0.406..0.594, z 0.875..1 becomes x
                // 0..0.125, z 0.406..0.594. It then sits against the west side, facing east.
                case EAST -> { ax0 = 1 - z1; az0 = x0; ax1 = 1 - z0; az1 = x1; }
                case SOUTH -> { ax0 = 1 - x1; az0 = 1 - z1; ax1 = 1 - x0; az1 = 1 - z0; }
                case WEST -> { ax0 = z0; az0 = 1 - x1; ax1 = z1; az1 = 1 - x0; }
                default -> { ax0 = x0; az0 = z0; ax1 = x1; az1 = z1; }
            }
            acc[0] = Shapes.or(acc[0], Shapes.box(ax0, y0, az0, ax1, y1, az1));
        });
        // Merges the boxes joined above into a simpler shape for lookups.
        return acc[0].optimize();
    }
}
