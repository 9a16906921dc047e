/*
 * Defines a block that mounts on a floor, wall or ceiling, stored as a FACE plus a horizontal
 * FACING. getDirection turns that pair into one outward direction, which placement, the survival
 * check and neighbour updates all use to find the supporting block behind it. Placement tries the
 * player's looking directions in turn and keeps the first state whose support holds. Outline and
 * collision shapes are computed once into a table keyed by face and facing. On the server,
 * right-clicking flips the block entity's on/off state, plays a sound and shows an action-bar
 * message.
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
 * The room projector: a small emitter mounted to the floor, wall or ceiling.
 * Right-click toggles whether it is scanning and projecting.
 */
public class RoomProjectorBlock extends BaseEntityBlock {

    public static final MapCodec<RoomProjectorBlock> CODEC = simpleCodec(RoomProjectorBlock::new);

    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Filled once at class load with every FACE and horizontal FACING pair (3 × 4 = 12 shapes), so
     * getShape is only a double lookup.
     */
    private static final Map<AttachFace, Map<Direction, VoxelShape>> SHAPES = buildShapes();

    public RoomProjectorBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(this.getStateDefinition().any()
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING);
    }

    /** The outward face direction encoded by this state. */
    public static Direction getDirection(BlockState state) {
        // On the floor or ceiling FACING does not change the outward direction, only how the shape
        // is turned; a WALL state facing EAST yields EAST.
        return switch (state.getValue(FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> state.getValue(FACING);
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Directions come nearest-first. Looking DOWN gives a FLOOR state and looking UP gives
        // CEILING. Looking NORTH at a wall gives FACING SOUTH, so the support is checked to the
        // north, on the block that was clicked against.
        for (Direction face : context.getNearestLookingDirections()) {
            BlockState state;
            if (face.getAxis() == Direction.Axis.Y) {
                state = this.defaultBlockState()
                        .setValue(FACE, face == Direction.UP ? AttachFace.CEILING : AttachFace.FLOOR)
                        .setValue(FACING, context.getHorizontalDirection().getOpposite());
            } else {
                state = this.defaultBlockState()
                        .setValue(FACE, AttachFace.WALL)
                        .setValue(FACING, face.getOpposite());
            }
            if (state.canSurvive(context.getLevel(), context.getClickedPos())) return state;
        }
        // Reached only when no candidate has support, and then the block is not placed.
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction d = getDirection(state);
        // The support is the block opposite the outward side. For FLOOR, d is UP, so the block
        // below must offer centre support on its top face.
        BlockPos support = pos.relative(d.getOpposite());
        return Block.canSupportCenter(world, support, d);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the support side can detach the block. Any other neighbour change goes
        // to the default handling.
        if (getDirection(state).getOpposite() == direction && !state.canSurvive(world, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // FACE is left alone, so floor and ceiling mounts stay where they are and only their
        // facing turns.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation suited to the current facing and then applied
        // through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACE)).get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Collision uses the same table as the outline, so the player bumps into exactly what they
        // can target.
        return SHAPES.get(state.getValue(FACE)).get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Needed so the block's model is drawn, because BaseEntityBlock otherwise renders nothing.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RoomProjectorBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Without the matching block entity there is nothing to toggle, so the click passes on.
        if (!(world.getBlockEntity(pos) instanceof RoomProjectorBlockEntity be)) return InteractionResult.PASS;
        // The client reports success without changing anything. The server toggles, and toggle()
        // pushes the new state back to clients.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        boolean on = be.toggle();
        // A null player sends the sound to everyone nearby, the clicking player included.
        // Switching on uses the higher pitch.
        world.playSound(null, pos,
                on ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 0.42f, on ? 1.9f : 1.5f);
        say(player, on ? "PROJECTOR  ONLINE  —  R12m" : "PROJECTOR  STANDBY  —  SCAN HALTED");
        return InteractionResult.SUCCESS;
    }

    private static void say(Player player, String s) {
        // The true flag shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.AQUA), true);
    }

    // ------------------------------------------------------------------ shapes

    private static Map<AttachFace, Map<Direction, VoxelShape>> buildShapes() {
        // Base shapes authored for NORTH, then rotated to each horizontal facing.
        VoxelShape floorN = Shapes.or(
                Block.box(2, 0, 2, 14, 1, 14),
                Block.box(3, 1, 3, 13, 5, 13),
                Block.box(5.5, 5, 5.5, 10.5, 6, 10.5));
        // The back plate sits at z 15–16, so when FACING is NORTH it lies flat against the
        // southern support that canSurvive checks.
        VoxelShape wallN = Shapes.or(
                Block.box(2, 2, 15, 14, 14, 16),
                Block.box(3, 3, 11, 13, 13, 15),
                Block.box(5.5, 5.5, 10, 10.5, 10.5, 11));
        VoxelShape ceilN = Shapes.or(
                Block.box(2, 15, 2, 14, 16, 14),
                Block.box(3, 11, 3, 13, 15, 13),
                Block.box(5.5, 10, 5.5, 10.5, 11, 10.5));

        // Keyed by the three AttachFace values, and each inner map holds four horizontal facings.
        Map<AttachFace, Map<Direction, VoxelShape>> out = new EnumMap<>(AttachFace.class);
        out.put(AttachFace.FLOOR, spin(floorN));
        out.put(AttachFace.WALL, spin(wallN));
        out.put(AttachFace.CEILING, spin(ceilN));
        return out;
    }

    /** Builds the horizontal-facing variants by rotating a NORTH-authored shape. */
    private static Map<Direction, VoxelShape> spin(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            // UP and DOWN are skipped because FACING only takes horizontal values.
            if (d.getAxis() == Direction.Axis.Y) continue;
            out.put(d, rotateY(north, d));
        }
        return out;
    }

    /** Rotates a NORTH-facing shape about the block centre around the Y axis. */
    private static VoxelShape rotateY(VoxelShape shape, Direction dir) {
        // A one-element array lets the lambda below swap in each growing union, which it could not
        // do with a plain local.
        VoxelShape[] acc = new VoxelShape[] { Shapes.empty() };
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double ax0, az0, ax1, az1;
            switch (dir) {
                // Coordinates here run from 0 to 1. The wall back plate (x 2/16–14/16, z 15/16–1)
                // becomes x 0–1/16, z 2/16–14/16, so for EAST the plate sits on the west side next
                // to its support.
                case EAST -> { ax0 = 1 - z1; az0 = x0; ax1 = 1 - z0; az1 = x1; }   // 90°
                case SOUTH -> { ax0 = 1 - x1; az0 = 1 - z1; ax1 = 1 - x0; az1 = 1 - z0; } // 180°
                case WEST -> { ax0 = z0; az0 = 1 - x1; ax1 = z1; az1 = 1 - x0; }   // 270°
                default -> { ax0 = x0; az0 = z0; ax1 = x1; az1 = z1; }             // NORTH
            }
            acc[0] = Shapes.or(acc[0], Shapes.box(ax0, y0, az0, ax1, y1, az1));
        });
        // Merges the unioned boxes into a simpler shape for the lookups that follow.
        return acc[0].optimize();
    }
}
