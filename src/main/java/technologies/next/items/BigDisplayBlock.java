/*
 * Implements a two-cell display block that places and breaks like a bed. The clicked cell becomes
 * the FOOT core, and setPlacedBy fills the cell on its counter-clockwise side with a HEAD copy.
 * headward, partnerward and corePos derive each half's partner and core from FACING and PART, so
 * interaction, dyeing and the block entity all resolve to the FOOT cell. updateShape turns either
 * half into air once its partner is gone, and playerWillDestroy handles a creative break of the
 * head. Outline and collision shapes come from north-facing boxes, rotated once at class load into
 * per-facing maps.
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Big Display — a two-half block placed like a bed. FOOT is the core and
 *  holds the block entity; HEAD is a collision shell next to it. */
public class BigDisplayBlock extends BaseEntityBlock {

    public static final MapCodec<BigDisplayBlock> CODEC = simpleCodec(BigDisplayBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

    // Dimensions in 16ths of a block (north-facing, z axis = depth).
    public static final float BASE_H = 3f;            // plinth height (y)
    public static final float BASE_Z0 = 5f, BASE_Z1 = 11f;  // 6-deep plinth (z)
    public static final float SLOT_Z0 = 8.6f, SLOT_Z1 = 9.8f;   // slot depth; z1 = PANEL_Z + 0.6
    /**
     * Sits 0.25 below the plinth top, at 2.75. Of these dimensions, only the BASE_* and
     * PANEL_Z/PANEL_HALF_T/PANEL_HALF_W values feed the shapes below.
     */
    public static final float SLOT_FLOOR = BASE_H - 0.25f;
    public static final float PANEL_Z = 9.2f;         // panel plane (z)
    public static final float PANEL_HALF_T = 0.5f;    // panel half-thickness
    public static final float PANEL_Y0 = 2.60f;       // panel low edge
    public static final float SCREEN_W = 1.85f;       // screen width
    /**
     * Each half's panel covers 14.8 of its 16 columns. This leaves a 1.2 gap only at that half's
     * outer end, so the two panels meet flush across the shared face.
     */
    public static final float PANEL_HALF_W = 14.8f;   // panel extent in x within each half
    public static final float SCREEN_H = 1.0f;        // screen height

    // North-facing shapes: the plinth plus the panel slab, inset at the outer end of each half.
    private static final VoxelShape FOOT_NORTH = Shapes.or(
        Block.box(0, 0, BASE_Z0, 16, BASE_H, BASE_Z1),
        Block.box(0, BASE_H, PANEL_Z - PANEL_HALF_T, PANEL_HALF_W, 16, PANEL_Z + PANEL_HALF_T));
    /**
     * The head's panel is the foot's inset moved to the other side. For NORTH the head lies west
     * of the foot, so the foot panel spans x 0–14.8 and the head panel x 1.2–16, and both touch
     * the shared face.
     */
    private static final VoxelShape HEAD_NORTH = Shapes.or(
        Block.box(0, 0, BASE_Z0, 16, BASE_H, BASE_Z1),
        Block.box(16 - PANEL_HALF_W, BASE_H, PANEL_Z - PANEL_HALF_T, 16, 16, PANEL_Z + PANEL_HALF_T));

    /**
     * Built once at class load. Each map holds all four horizontal facings, so getShape finds a
     * shape for every FACING value.
     */
    private static final Map<Direction, VoxelShape> FOOT_SHAPES = facingShapes(FOOT_NORTH);
    private static final Map<Direction, VoxelShape> HEAD_SHAPES = facingShapes(HEAD_NORTH);

    public BigDisplayBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH).setValue(PART, BedPart.FOOT));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Direction from the foot to the head: counter-clockwise of FACING. */
    private static Direction headward(Direction facing) { return facing.getCounterClockWise(); }
    /**
     * Points from this half to its other half: with FACING=NORTH the foot looks WEST and the head
     * looks EAST.
     */
    private static Direction partnerward(BlockState s) {
        return s.getValue(PART) == BedPart.FOOT
            ? headward(s.getValue(FACING))
            : headward(s.getValue(FACING)).getOpposite();
    }

    /** The core (FOOT) cell for either half. */
    public static BlockPos corePos(BlockState state, BlockPos pos) {
        // Example: a NORTH-facing HEAD at x=10 returns its neighbour at x=11, which is the FOOT.
        return state.getValue(PART) == BedPart.FOOT ? pos : pos.relative(partnerward(state));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // A player looking north gets a SOUTH-facing display, whose head then goes to the EAST of
        // the clicked cell.
        Direction facing = ctx.getHorizontalDirection().getOpposite(); // faces the player
        // Only place when the head cell is replaceable and inside the world border.
        BlockPos head = ctx.getClickedPos().relative(headward(facing));
        Level world = ctx.getLevel();
        // Returning null cancels the placement, so no half-built display is left behind when the
        // head cell is blocked.
        if (!world.getBlockState(head).canBeReplaced(ctx)
                || !world.getWorldBorder().isWithinBounds(head))
            return null;
        return defaultBlockState().setValue(FACING, facing).setValue(PART, BedPart.FOOT);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // Only the server writes the head; clients receive it through the block update.
        if (!world.isClientSide) {
            BlockPos head = pos.relative(headward(state.getValue(FACING)));
            // Flags 3 notify neighbours and send the change to clients. The head copies FACING
            // from the foot's state.
            world.setBlock(head, state.setValue(PART, BedPart.HEAD), 3);
            world.blockUpdated(pos, Blocks.AIR); // explicit neighbor update after 2-block place
            state.updateNeighbourShapes(world, pos, 3);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only the partner side is checked. Anything there other than this block with the opposite
        // PART turns this half to air, so breaking either half in survival takes the other down
        // with it.
        if (direction == partnerward(state)) {
            return neighborState.is(this) && neighborState.getValue(PART) != state.getValue(PART)
                ? state : Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking the head also removes the foot (like a bed).
        if (!world.isClientSide && player.isCreative() && state.getValue(PART) == BedPart.HEAD) {
            // Before removing the foot, the code confirms that it really is this block's matching
            // FOOT.
            BlockPos foot = pos.relative(partnerward(state));
            BlockState fs = world.getBlockState(foot);
            if (fs.is(this) && fs.getValue(PART) == BedPart.FOOT) {
                // Flags 35 add the drop-suppressing bit to the usual 3. Event 2001 plays the break
                // particles and sound for the removed foot.
                world.setBlock(foot, Blocks.AIR.defaultBlockState(), 35);
                world.levelEvent(player, 2001, foot, Block.getId(fs));
            }
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns and PART stays. The partner direction follows automatically because it
        // is derived from FACING.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // The map is chosen by PART and the shape by FACING, so both halves of a rotated display
        // stay aligned.
        return (state.getValue(PART) == BedPart.FOOT ? FOOT_SHAPES : HEAD_SHAPES).get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // Collision reuses the outline boxes, so the 1.2 inset at each outer end is open above the
        // plinth.
        return getShape(state, world, pos, ctx);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /** The block entity lives on the core (FOOT); the head has none. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A HEAD returns null, so only the core stores display state such as the theme read in
        // useWithoutItem.
        return state.getValue(PART) == BedPart.FOOT ? new BigDisplayBlockEntity(pos, state) : null;
    }

    /**
     * Either half passes the core's position, so dyeing the head recolours the same block entity
     * as dyeing the foot.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Dyes recolour the core's display.
        return HoloDisplayBlockEntity.useDye(stack, world, corePos(state, pos), player, "DISPLAY");
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success without changing anything; the server does the lookup, the
        // sound and the message.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        BlockPos at = corePos(state, pos);
        // Falls back to theme 0 when the core cell holds no HoloDisplayBlockEntity.
        int theme = world.getBlockEntity(at) instanceof HoloDisplayBlockEntity be ? be.theme() : 0;
        // A null player makes the sound play for everyone nearby, the clicking player included.
        world.playSound(null, at, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.5f, 1.2f);
        // Shown in the action bar (true). For example, an east-facing display reads DISPLAY FIXED
        // EAST · 1850 x 1000 · THEME followed by the theme name.
        player.displayClientMessage(
            Component.literal("DISPLAY  FIXED  " + state.getValue(FACING).getSerializedName().toUpperCase()
                + "  \u00b7  1850 x 1000  \u00b7  THEME " + HoloDisplayBlockEntity.themeName(theme))
                .withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Each facing is the north shape turned clockwise by its quarter count: EAST 1, SOUTH 2, WEST
     * 3.
     */
    private static Map<Direction, VoxelShape> facingShapes(VoxelShape north) {
        EnumMap<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        shapes.put(Direction.NORTH, north);
        shapes.put(Direction.EAST, rotateY(north, 1));
        shapes.put(Direction.SOUTH, rotateY(north, 2));
        shapes.put(Direction.WEST, rotateY(north, 3));
        return shapes;
    }

    /** Rotates a shape by quarter turns about the vertical axis. */
    private static VoxelShape rotateY(VoxelShape shape, int quarters) {
        VoxelShape out = shape;
        for (int i = 0; i < quarters; i++) {
            VoxelShape src = out;
            // The previous turn is snapshotted in src. A one-element array holds the running union
            // because the lambda can only capture effectively final locals.
            final VoxelShape[] acc = {Shapes.empty()};
            // Each box maps to (1−z1, y0, x0, 1−z0, y1, x1), which is one clockwise quarter turn
            // seen from above, in unit coordinates. For example, the plinth's z range 5/16–11/16
            // becomes x 5/16–11/16, and its full x span becomes the full z span.
            src.forAllBoxes((x0, y0, z0, x1, y1, z1) ->
                acc[0] = Shapes.or(acc[0], Shapes.box(1 - z1, y0, x0, 1 - z0, y1, x1)));
            out = acc[0];
        }
        return out;
    }
}
