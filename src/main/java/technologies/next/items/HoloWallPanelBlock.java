/*
 * A wall-only panel whose single state value is a horizontal FACING, with the supporting block
 * behind it. Placement tries the player's horizontal looking directions until one has a sturdy
 * wall behind, and the panel turns to air when that wall stops holding it. The outline is a thin
 * back-plate picked from a per-facing map filled once at class load; collision is empty. Dye use
 * is handed to HoloDisplayBlockEntity.useDye, while empty-hand use reports the facing and current
 * theme on the server.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A flush hologram panel hung on a wall, screen facing {@link #FACING}; the wall it hangs on is
 * behind it. Its display (theme, read-out) is the shared {@link HoloDisplayBlockEntity} logic.
 */
public class HoloWallPanelBlock extends BaseEntityBlock {
    public static final MapCodec<HoloWallPanelBlock> CODEC = simpleCodec(HoloWallPanelBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Slim back-plate against the wall, authored facing NORTH (wall to the south). */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        // Only the four horizontal directions are filled, which covers every value FACING can
        // hold.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            SHAPES.put(d, switch (d) {
                // Each plate is 10 px tall (y 3..13) and 2 px deep, placed against the wall behind
                // the screen. A SOUTH-facing panel's wall is to the north, so its plate sits at z
                // 0..2; EAST puts it at x 0..2, WEST at x 14..16, and NORTH at z 14..16.
                case SOUTH -> Block.box(0, 3, 0, 16, 13, 2);
                case EAST -> Block.box(0, 3, 0, 2, 13, 16);
                case WEST -> Block.box(14, 3, 0, 16, 13, 16);
                default -> Block.box(0, 3, 14, 16, 13, 16);
            });
        }
    }

    public HoloWallPanelBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // NORTH is only a default; placement always picks the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        for (Direction d : ctx.getNearestLookingDirections()) {
            // Vertical looking directions are skipped, so looking straight down falls through to
            // the nearest horizontal direction.
            if (d.getAxis() == Direction.Axis.Y) continue;
            // The screen faces back toward the player, and the wall sits in the direction they
            // look.
            BlockState st = defaultBlockState().setValue(FACING, d.getOpposite());
            if (st.canSurvive(ctx.getLevel(), ctx.getClickedPos())) return st;
        }
        // Returning null cancels placement when no horizontal direction has a sturdy wall behind.
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction d = state.getValue(FACING);
        // The supporting block is the one behind the screen, and it must offer a sturdy centre on
        // the face toward the panel.
        return Block.canSupportCenter(world, pos.relative(d.getOpposite()), d);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only an update from the wall side is rechecked; when the wall can no longer hold the
        // panel, it becomes air.
        return state.getValue(FACING).getOpposite() == direction && !state.canSurvive(world, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The outline is looked up by facing, so it matches the plate drawn against the wall.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Entities pass through the panel, while the outline from getShape still lets players
        // target it.
        return Shapes.empty();
    }

    /**
     * BaseEntityBlock renders nothing by default, so MODEL is needed for the model to be drawn.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloWallPanelBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Every held item goes to useDye, which is labelled "WALL PANEL" for its messages.
        return HoloDisplayBlockEntity.useDye(stack, world, pos, player, "WALL PANEL");
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (world.isClientSide) return InteractionResult.SUCCESS;
        // Theme 0 is reported when the block entity is missing or of another type.
        int theme = world.getBlockEntity(pos) instanceof HoloDisplayBlockEntity be ? be.theme() : 0;
        // The sound plays only on the server, after the client has already returned success.
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.45f, 1.3f);
        player.displayClientMessage(Component.literal(
                "WALL PANEL  FLUSH  " + state.getValue(FACING).getSerializedName().toUpperCase()
                        + "  ·  THEME " + HoloDisplayBlockEntity.themeName(theme))
                .withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }
}
