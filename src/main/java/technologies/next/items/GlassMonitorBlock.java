/*
 * A wall, floor or ceiling mounted monitor block whose state records the mount face, horizontal
 * facing, arm side and arm style. Placement walks the player's looking directions and keeps the
 * first mount whose supporting block has a sturdy centre face. The block turns to air when that
 * support changes and can no longer hold it. The outline is the union of GlassMonitorArms boxes
 * for the state, turned from north-authored pixels to the facing and cached per combination in one
 * static map. Dye and empty-hand use go to GlassMonitorBlockEntity, which changes only on the
 * server and reports through the action bar.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A glass monitor on a swing arm, mounted on a floor, wall or ceiling. {@link Kind} sets the
 * panel size and cell grid; {@link #ARM}/{@link #ARM_STYLE} pick the arm (the plain item places
 * the left link arm, the arm items the others). Right-click swings the panel one step (sneak:
 * back to centre); a white, red, green or blue dye sets the screen theme.
 */
public class GlassMonitorBlock extends BaseEntityBlock {
    /**
     * simpleCodec binds to the one-argument constructor, so a block rebuilt from this codec always
     * gets Kind.STANDARD.
     */
    public static final MapCodec<GlassMonitorBlock> CODEC = simpleCodec(GlassMonitorBlock::new);

    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Values serialize as the lower-cased enum names, "left" and "right"; ARM_STYLE likewise gives
     * "link" and "bracket".
     */
    public static final EnumProperty<ArmSide> ARM = EnumProperty.create("arm", ArmSide.class);
    public static final EnumProperty<ArmStyle> ARM_STYLE = EnumProperty.create("arm_style", ArmStyle.class);

    /** Panel sizes: screen in blocks, cell grid, and the arm's thickness scale. */
    public enum Kind {
        /**
         * STANDARD has a 3 by 2 grid, so 6 cells, on a 1.0 by 0.62 block screen. SMALL gives 2
         * cells and thins the arm to 0.8 of the standard gauge. WIDE gives 8 cells with a 1.2
         * gauge.
         */
        STANDARD(1.0f, 0.62f, 3, 2, 1.0f),
        SMALL(0.62f, 0.4f, 2, 1, 0.8f),
        WIDE(1.6f, 0.62f, 4, 2, 1.2f);

        public final float screenW, screenH, gauge;
        public final int cols, rows;

        Kind(float screenW, float screenH, int cols, int rows, float gauge) {
            this.screenW = screenW; this.screenH = screenH; this.cols = cols; this.rows = rows; this.gauge = gauge;
        }

        /**
         * For example, STANDARD returns 3 * 2 = 6, SMALL 2 and WIDE 8.
         */
        public int cells() { return cols * rows; }
    }

    public enum ArmSide implements StringRepresentable {
        LEFT, RIGHT;
        @Override public String getSerializedName() { return name().toLowerCase(); }
    }

    public enum ArmStyle implements StringRepresentable {
        LINK, BRACKET;
        @Override public String getSerializedName() { return name().toLowerCase(); }
    }

    /**
     * The map is shared by every GlassMonitorBlock regardless of Kind. The box data takes only
     * face, side and style, so the cache key carries no Kind. Access is serialized by locking the
     * map itself.
     */
    private static final Map<String, VoxelShape> SHAPES = new HashMap<>();
    /**
     * Fixed for the lifetime of the block instance; it feeds armHalf and pivotRadius through
     * Kind.gauge.
     */
    private final Kind kind;

    /**
     * This is the constructor the codec uses; it defaults to the standard panel size.
     */
    public GlassMonitorBlock(BlockBehaviour.Properties settings) {
        this(settings, Kind.STANDARD);
    }

    public GlassMonitorBlock(BlockBehaviour.Properties settings, Kind kind) {
        super(settings);
        this.kind = kind;
        // getStateForPlacement in this class sets only FACE and FACING on top of this default, so
        // a state placed through it keeps the LEFT side and the LINK style.
        registerDefaultState(stateDefinition.any()
                .setValue(FACE, AttachFace.WALL)
                .setValue(FACING, Direction.NORTH)
                .setValue(ARM, ArmSide.LEFT)
                .setValue(ARM_STYLE, ArmStyle.LINK));
    }

    public Kind kind() { return kind; }

    /** Pick-block gives the item that places this (side, style). */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // When no arm item matches this block and (side, style), the lookup returns null and
        // pick-block falls back to the default clone stack.
        var item = VectorItems.glassMonitorArmItem(this, state.getValue(ARM), state.getValue(ARM_STYLE));
        return item == null ? super.getCloneItemStack(level, pos, state) : new ItemStack(item);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All four properties must be registered here, or the setValue calls in the constructor's
        // default state fail.
        builder.add(FACE, FACING, ARM, ARM_STYLE);
    }

    /** The direction the mount points out of its supporting surface. */
    public static Direction getDirection(BlockState state) {
        // A ceiling mount points DOWN and a floor mount UP. A wall mount points along FACING, so a
        // wall mount facing EAST is held by the block to its west.
        return switch (state.getValue(FACE)) {
            case CEILING -> Direction.DOWN;
            case FLOOR -> Direction.UP;
            default -> state.getValue(FACING);
        };
    }

    // ---- mount geometry (model pixels, authored facing NORTH) ----------------

    /** Upward tilt of the panel per mount face; the panels hang plumb. */
    public static float tiltUpDegrees(AttachFace face) { return 0f; }

    /** Arm joints of the left link arm: base, elbow, head. */
    public static float[][] joints(AttachFace face) {
        // Always the left link arm, whatever the state's own ARM and ARM_STYLE values.
        return GlassMonitorArms.joints(face, ArmSide.LEFT, ArmStyle.LINK);
    }

    /** Mount boxes {x0,y0,z0,x1,y1,z1,part}: the base plate is part 1, the rest part 0. */
    public static float[][] baseBoxes(AttachFace face) {
        // The arm boxes are taken for the left link arm only, matching joints.
        float[][] b = GlassMonitorArms.boxes(face, ArmSide.LEFT, ArmStyle.LINK);
        float[][] out = new float[b.length][];
        for (int i = 0; i < b.length; i++) {
            // Arrays.copyOf pads a six-value box with a zero seventh slot, which is then
            // overwritten with the part tag: 1 for the first box, 0 for every later one.
            out[i] = java.util.Arrays.copyOf(b[i], 7);
            out[i][6] = i == 0 ? 1 : 0;
        }
        return out;
    }

    /** Round parts {cx,cy,cz,r,half,axis,part}: the pivot barrel under the base joint. */
    public static float[][] baseRounds(AttachFace face) {
        float[] j = joints(face)[0];
        // One entry only, centred 0.6 px below the base joint, with radius 0.7 and half-length
        // 0.6; the trailing 2 is its part tag.
        return new float[][] {{j[0], j[1] - 0.6f, j[2], 0.7f, 0.6f, 1, 2}};
    }

    /** Half thickness {hx,hz} of an arm segment (0 base-to-elbow, 1 elbow-to-head). */
    public static float[] armHalf(int segment, Kind kind) {
        // Segment 0 uses 0.5 and any other index 0.4, scaled by gauge. For example, WIDE segment 0
        // gives {0.5 * 1.2, 0.3 * 1.2} = {0.6, 0.36}.
        float s = segment == 0 ? 0.5f : 0.4f;
        return new float[] {s * kind.gauge, 0.3f * kind.gauge};
    }

    /** Radius of a joint's pivot disc (0 base, 1 elbow). */
    public static float pivotRadius(int joint, Kind kind) {
        // For example, the SMALL elbow gives 0.6 * 0.8 = 0.48, and the WIDE base gives 0.75 * 1.2
        // = 0.9.
        return (joint == 0 ? 0.75f : 0.6f) * kind.gauge;
    }

    // ---- placement -----------------------------------------------------------

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Looking UP tries a ceiling mount and DOWN a floor mount, both turned to face the player.
        // A horizontal look gives a wall mount facing back at the player, so looking north yields
        // FACING SOUTH, held by the block to the north.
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
        // Returning null cancels the placement when no looking direction offers a sturdy support.
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        Direction d = getDirection(state);
        // The support is the neighbour behind the mount direction, and its face toward this block
        // must pass the centre-support test.
        return Block.canSupportCenter(world, pos.relative(d.getOpposite()), d);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only an update coming from the supporting side is rechecked; other neighbour changes
        // leave the state to the default handling.
        return getDirection(state).getOpposite() == direction && !state.canSurvive(world, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; a floor or ceiling mount stays on its face.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is applied as the rotation it implies for the current facing, so only FACING
        // changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** Outline: the arm's boxes for this mount, turned to the facing. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        AttachFace face = state.getValue(FACE);
        Direction dir = state.getValue(FACING);
        ArmSide side = state.getValue(ARM);
        ArmStyle style = state.getValue(ARM_STYLE);
        // The cache is a plain HashMap shared across all instances, so the lookup and fill happen
        // under its lock.
        synchronized (SHAPES) {
            // The key joins face, facing, side and style with slashes, so each of the reachable
            // combinations is built once.
            return SHAPES.computeIfAbsent(face + "/" + dir + "/" + side + "/" + style, k -> {
                VoxelShape s = Shapes.empty();
                // Each box's first six values are its corners in pixels; any extra values are
                // ignored here.
                for (float[] b : GlassMonitorArms.boxes(face, side, style))
                    s = Shapes.or(s, rotateY(b[0], b[1], b[2], b[3], b[4], b[5], dir));
                return s;
            });
        }
    }

    /** A box in NORTH-authored pixels, turned to {@code dir}. */
    private static VoxelShape rotateY(double x0, double y0, double z0, double x1, double y1, double z1, Direction dir) {
        // A quarter turn maps x to z and z to 16 - x. For example, a NORTH-authored box at z
        // 14..16 against the southern support lands at x 16-16..16-14 = 0..2 when facing EAST,
        // which is the western support side.
        return switch (dir) {
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }

    /**
     * BaseEntityBlock renders nothing by default, so MODEL is needed for the baked block model to
     * show.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GlassMonitorBlockEntity(pos, state);
    }

    // ---- use -----------------------------------------------------------------

    /** A theme dye sets the screen theme; anything else falls through to the plain use. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A negative theme means the held stack is not a theme dye.
        int theme = HoloDisplayBlockEntity.themeOf(stack);
        // The dye path also passes when the block entity is missing or of another type, so the
        // plain empty-hand use can still run.
        if (theme < 0 || !(world.getBlockEntity(pos) instanceof GlassMonitorBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success so the hand swings; the theme is changed on the server.
        if (world.isClientSide) return ItemInteractionResult.SUCCESS;
        String name = GlassMonitorBlockEntity.themeName(theme);
        // setTheme reports whether the theme actually changed; only a real change plays the chime,
        // and repeating the current theme just says UNCHANGED.
        if (be.setTheme(theme)) {
            world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6F, 1.4F);
            say(player, "MONITOR  THEME  " + name);
        } else {
            say(player, "MONITOR  THEME  " + name + "  (UNCHANGED)");
        }
        return ItemInteractionResult.SUCCESS;
    }

    /** Swings the panel one step (reversing at ±45°); sneaking brings it back to centre. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Without the monitor's block entity there is nothing to swivel, so the use passes.
        if (!(world.getBlockEntity(pos) instanceof GlassMonitorBlockEntity be)) return InteractionResult.PASS;
        if (world.isClientSide) return InteractionResult.SUCCESS;
        // Sneaking recentres the panel; otherwise the block entity takes its next automatic step.
        if (player.isShiftKeyDown()) be.resetSwivel();
        else be.turnAuto();
        world.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.35F, 1.6F);
        float sw = be.swivelDegrees(); // rounded half away from zero: ±23° for ±22.5°
        // Sign and magnitude are split because Math.round rounds halves toward positive infinity,
        // so rounding -22.5 directly would give -22 instead of -23.
        say(player, "MONITOR  SWIVEL  " + (int) Math.signum(sw) * Math.round(Math.abs(sw)) + "°");
        return InteractionResult.SUCCESS;
    }

    /**
     * Passing true shows the text on the action bar rather than in chat.
     */
    private static void say(Player player, String s) {
        player.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.AQUA), true);
    }
}
