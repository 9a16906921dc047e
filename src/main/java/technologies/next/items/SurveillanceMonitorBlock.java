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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
 * A slim panel mounted against a wall, floor or ceiling, with a hologram
 * display on its face (see {@link HoloDisplayBlockEntity}). This class owns
 * placement, mounting geometry, dyeing and the right-click info message.
 * The viewport is a 1.35 x 0.75 block rectangle ({@link #SCREEN_W} x {@link #SCREEN_H}).
 *
 * Geometry is authored facing NORTH; {@link #SHAPES} precomputes every
 * WALL/FLOOR/CEILING x NORTH/EAST/SOUTH/WEST combination so getShape stays
 * one map lookup.
 */
public class SurveillanceMonitorBlock extends BaseEntityBlock {
    public static final MapCodec<SurveillanceMonitorBlock> CODEC = simpleCodec(SurveillanceMonitorBlock::new);

    // FLOOR mounts face UP and CEILING mounts face DOWN; WALL mounts use FACING
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    // Viewport footprint in block-units.
    public static final float SCREEN_W = 1.35f;
    public static final float SCREEN_H = 0.75f;
    /**
     * Matches the z = 14 front of the wall back-plate box in buildShapes, so change them together.
     */
    public static final float FRONT_Z = 14f;

    /** Front plane of the panel in pixels: the back-plate front on a WALL,
     *  the panel centre on a FLOOR or CEILING. */
    public static float frontZ(AttachFace face) { return face == AttachFace.WALL ? FRONT_Z : 7f; }
    private static final Map<AttachFace, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    public SurveillanceMonitorBlock(Properties settings) {
        super(settings);
        registerDefaultState(getStateDefinition().any()
                .setValue(FACE, AttachFace.WALL)
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING);
    }

    /** The direction the panel faces out of its mounting surface. */
    public static Direction getDirection(BlockState state) {
        return switch (state.getValue(FACE)) {
            case CEILING -> Direction.DOWN;
            case FLOOR -> Direction.UP;
            default -> state.getValue(FACING);
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Directions come nearest-first from where the player looks, and the first mount that can
        // survive wins. Looking up gives a CEILING mount facing DOWN. FLOOR and CEILING point
        // FACING back toward the player. A wall hit while looking north yields a panel facing
        // south. Returning null cancels placement when no surface can hold it.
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
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction d = getDirection(state);
        // The block behind the mount must offer a sturdy centre on the face pointing at the panel.
        return Block.canSupportCenter(world, pos.relative(d.getOpposite()), d);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only a change in the supporting neighbour is checked. Once that neighbour can no longer
        // hold the panel, the panel becomes air.
        return getDirection(state).getOpposite() == direction && !state.canSurvive(world, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // FACE is left alone. For FLOOR and CEILING, FACING still turns the shape even though
        // getDirection ignores it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror gives to FACING.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // FACING is horizontal and spin fills all four horizontal keys, so both lookups always
        // hit.
        return SHAPES.get(state.getValue(FACE)).get(state.getValue(FACING));
    }

    // the panel is walk-through
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SurveillanceMonitorBlockEntity(pos, state);
    }

    // dyeing is handled by the shared holo display logic
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        return HoloDisplayBlockEntity.useDye(stack, world, pos, player, "WALL PANEL");
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success. Sound and message come from the server. A missing or
        // different block entity shows theme 0, and the message goes to the action bar.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        int theme = world.getBlockEntity(pos) instanceof HoloDisplayBlockEntity be ? be.theme() : 0;
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.45f, 1.3f);
        player.displayClientMessage(Component.literal(
                "WALL PANEL  " + state.getValue(FACE).getSerializedName().toUpperCase()
                        + "  " + state.getValue(FACING).getSerializedName().toUpperCase()
                        + "  ·  THEME " + HoloDisplayBlockEntity.themeName(theme))
                .withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }

    // === compact mounted shapes ==============================================
    // The panel is only a slim frame; the space in front of it is left empty.

    private static Map<AttachFace, Map<Direction, VoxelShape>> buildShapes() {
        // WALL mount: slim back-plate against the wall
        VoxelShape wall = Block.box(0, 2, 14, 16, 14, 16);
        // FLOOR: slim panel standing on the floor (small pedestal foot under it)
        VoxelShape floor = Shapes.or(Block.box(0, 2, 7, 16, 14, 9),
                Block.box(4, 0, 5, 12, 2, 11));
        // CEILING: slim panel hanging from the ceiling (mount stem up top)
        VoxelShape ceiling = Shapes.or(Block.box(0, 2, 7, 16, 14, 9),
                Block.box(4, 14, 5, 12, 16, 11));

        Map<AttachFace, Map<Direction, VoxelShape>> out = new EnumMap<>(AttachFace.class);
        out.put(AttachFace.WALL, spin(wall));
        out.put(AttachFace.FLOOR, spin(floor));
        out.put(AttachFace.CEILING, spin(ceiling));
        return out;
    }

    /**
     * Only the four horizontal directions are filled, matching FACING's possible values.
     */
    private static Map<Direction, VoxelShape> spin(VoxelShape northFacing) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            if (d.getAxis() != Direction.Axis.Y) out.put(d, rotateY(northFacing, d));
        }
        return out;
    }

    /** Rotate a horizontally-facing (north-authored) shape to another horizontal direction. */
    private static VoxelShape rotateY(VoxelShape shape, Direction dir) {
        // One-element array so the lambda can reassign the accumulated shape.
        VoxelShape[] acc = {Shapes.empty()};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double ax0, az0, ax1, az1;
            switch (dir) {
                // EAST, SOUTH and WEST are quarter, half and three-quarter turns about the block's
                // vertical centre line. Worked with the wall plate at z 0.875 to 1: EAST puts it
                // at x 0 to 0.125, SOUTH at z 0 to 0.125, WEST at x 0.875 to 1. Each time it stays
                // against the surface behind the panel.
                case EAST -> { ax0 = 1 - z1; az0 = x0; ax1 = 1 - z0; az1 = x1; }
                case SOUTH -> { ax0 = 1 - x1; az0 = 1 - z1; ax1 = 1 - x0; az1 = 1 - z0; }
                case WEST -> { ax0 = z0; az0 = 1 - x1; ax1 = z1; az1 = 1 - x0; }
                default -> { ax0 = x0; az0 = z0; ax1 = x1; az1 = z1; }
            }
            acc[0] = Shapes.or(acc[0], Shapes.box(ax0, y0, az0, ax1, y1, az1));
        });
        // optimize merges the boxes OR'd together above into a simpler shape.
        return acc[0].optimize();
    }
}
