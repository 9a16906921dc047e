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
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The holographic workbench: a two-block, bed-style bench. A plain use opens a 3×3 crafting screen;
 * sneak-use on the top grid crafts once from the loaded cells, sneak-use off the grid returns the
 * loaded stacks to the player.
 *
 * <p>The FOOT half is the core and carries the {@link HoloWorkbenchBlockEntity}; the HEAD half sits
 * beside it (headward). {@link #cellAt} maps a top-face hit to one of the 3×3 cells.
 */
public class HoloWorkbenchBlock extends BaseEntityBlock {

    public static final MapCodec<HoloWorkbenchBlock> CODEC = simpleCodec(HoloWorkbenchBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Which half this is. {@link BedPart#FOOT} = core (carries the BlockEntity); {@link BedPart#HEAD} = the other half. */
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

    // Foot-half shape for FACING=NORTH, rotated to every other facing below.
    private static final VoxelShape FOOT_NORTH = Shapes.or(
            // base plate
            Block.box(0.0, 0.0, 2.0, 14.0, 1.0, 14.0),
            // column
            Block.box(0.0, 1.0, 3.0, 13.3, 10, 13.0),
            // top slab
            Block.box(0.0, 10, 0.0, 12.0, 12.0, 16.0),
            // raised strip on the top slab
            Block.box(8.0, 12.0, 0.0, 12.0, 13.6, 16.0));

    // Head-half shape for FACING=NORTH, mirroring the foot half.
    private static final VoxelShape HEAD_NORTH = Shapes.or(
            Block.box(2.0, 0.0, 2.0, 16.0, 1.0, 14.0),
            Block.box(2.7, 1.0, 3.0, 16.0, 10.0, 13.0),
            Block.box(4.0, 10.0, 0.0, 16.0, 12.0, 16.0),
            Block.box(4.0, 12.0, 0.0, 8.0, 13.6, 16.0));

    private static final Map<Direction, VoxelShape> FOOT_SHAPES = facingShapes(FOOT_NORTH);
    private static final Map<Direction, VoxelShape> HEAD_SHAPES = facingShapes(HEAD_NORTH);

    public HoloWorkbenchBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH).setValue(PART, BedPart.FOOT));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** The player's left of a {@code facing}-forward block — where the head half extends. */
    private static Direction headward(Direction facing) {
        return facing.getCounterClockWise();
    }

    /** The other half's offset from this one, for either {@code part} at this {@code facing}. */
    private static Direction partnerward(BlockState state) {
        return state.getValue(PART) == BedPart.FOOT
                ? headward(state.getValue(FACING))
                : headward(state.getValue(FACING)).getOpposite();
    }

    /** The core (FOOT half) position — where the BlockEntity lives. {@code pos} for FOOT, else the foot beside it. */
    static BlockPos corePos(BlockState state, BlockPos pos) {
        return state.getValue(PART) == BedPart.FOOT ? pos : pos.relative(partnerward(state));
    }

    /** Grid cell (row*3+col) under the hit on the top face, or -1 for off-grid / a side hit. */
    static int cellAt(BlockState state, BlockPos pos, BlockHitResult hit) {
        if (hit.getDirection() != Direction.UP) return -1;
        Direction facing = state.getValue(FACING);
        Direction head = headward(facing);
        BlockPos core = corePos(state, pos);
        Vec3 p = hit.getLocation();
        double rx = p.x - (core.getX() + 0.5), rz = p.z - (core.getZ() + 0.5);
        // Example: the seam gives lx = 0, and (0 + 0.47) / 0.3133 = 1.5, so col 1. Rows count from
        // the side opposite FACING.
        double lx = rx * head.getStepX() + rz * head.getStepZ() - 0.5; // across the wide (head/columns) axis
        double lz = rx * facing.getStepX() + rz * facing.getStepZ();   // across the front/back (rows) axis
        float hw = HoloWorkbenchBlockEntity.GRID_HW, hd = HoloWorkbenchBlockEntity.GRID_HD;
        // A hit up to 15% beyond each grid edge is still accepted. The clamps below pin it to the
        // nearest edge cell. Example: lx = 0.5 gives (0.97) / 0.3133 ≈ 3.1, clamped to col 2.
        if (Math.abs(lx) > hw * 1.15 || Math.abs(lz) > hd * 1.15) return -1;
        // The (int) cast truncates toward zero, so a small negative value in the margin also lands
        // in cell 0.
        int col = Mth.clamp((int) ((lx + hw) / (hw * 2f / 3f)), 0, 2);
        int row = Mth.clamp((int) ((lz + hd) / (hd * 2f / 3f)), 0, 2);
        return row * 3 + col;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The bench faces the placing player.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        BlockPos head = ctx.getClickedPos().relative(headward(facing));
        Level world = ctx.getLevel();
        // Returning null refuses placement when the head spot is occupied or outside the world
        // border.
        if (!world.getBlockState(head).canBeReplaced(ctx) || !world.getWorldBorder().isWithinBounds(head)) return null;
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(PART, BedPart.FOOT);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // The head is placed on the server only. The client receives it through the block update.
        if (!world.isClientSide) {
            BlockPos head = pos.relative(headward(state.getValue(FACING)));
            // The head keeps the foot's FACING and differs only in PART.
            world.setBlock(head, state.setValue(PART, BedPart.HEAD), Block.UPDATE_ALL);
            // Notifies neighbours and refreshes their shapes, so the blocks around the new pair
            // react to it.
            world.blockUpdated(pos, Blocks.AIR);
            state.updateNeighbourShapes(world, pos, Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Only the partner side is checked. If the neighbour there is not the other half of this
        // block, this half turns to air. Breaking either half therefore removes both.
        if (direction == partnerward(state)) {
            return neighborState.is(this) && neighborState.getValue(PART) != state.getValue(PART)
                    ? state
                    : Blocks.AIR.defaultBlockState();
        } else {
            return super.updateShape(state, direction, neighborState, world, pos, neighborPos);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level world, BlockPos pos, BlockState state, Player player) {
        // Flag 35 is UPDATE_ALL (3) plus UPDATE_SUPPRESS_DROPS (32). The foot gives no loot, but
        // its onRemove still spills the grid.
        if (!world.isClientSide && player.isCreative() && state.getValue(PART) == BedPart.HEAD) {
            // creative break on the head would leave the foot behind — break it too, like a bed
            BlockPos foot = pos.relative(partnerward(state));
            BlockState fs = world.getBlockState(foot);
            if (fs.is(this) && fs.getValue(PART) == BedPart.FOOT) {
                world.setBlock(foot, Blocks.AIR.defaultBlockState(), 35);
                world.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, foot, Block.getId(fs));
            }
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Outline and collision share this one per-facing shape.
        return (state.getValue(PART) == BedPart.FOOT ? FOOT_SHAPES : HEAD_SHAPES).get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return getShape(state, world, pos, context);
    }

    @Override
    protected BlockState rotate(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // only the core gets a BlockEntity
        return state.getValue(PART) == BedPart.FOOT ? new HoloWorkbenchBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos core = corePos(state, pos);
        // PASS when there is no core entity, for example a half whose foot is missing.
        if (!(world.getBlockEntity(core) instanceof HoloWorkbenchBlockEntity be)) return InteractionResult.PASS;
        // The client only reports success. All changes happen on the server.
        if (world.isClientSide) return InteractionResult.SUCCESS;

        be.ensureResolved(); // settle a result left stale by loading
        // a plain right-click opens the crafting screen
        if (!player.isShiftKeyDown()) {
            openCraftingScreen(world, core, player);
            return InteractionResult.CONSUME;
        }
        // Counted before any craft, and used only by the messages of the no-craft branches.
        int n = be.filledSlots();
        if (cellAt(state, pos, hit) >= 0) {
            // sneak-use on the grid: craft once if the loaded cells match a recipe
            if (!be.getResult().isEmpty()) {
                ItemStack made = be.craftOnce(player);
                if (!made.isEmpty()) {
                    world.playSound(null, core, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.7f, 1.0f);
                    // sync() in craftOnce has already re-resolved the result. Example: cells
                    // holding 4 and 2 hold 3 and 1 after one craft, so left = 1.
                    int left = be.getResult().isEmpty() ? 0 : be.batchCount();
                    say(player, "HOLO-MAT  CRAFTED  " + made.getCount() + "x " + made.getHoverName().getString().toUpperCase()
                            + (left > 0 ? "  —  " + left + " MORE READY" : ""));
                    return InteractionResult.SUCCESS;
                }
            }
            // nothing crafted — say so
            if (n > 0) {
                say(player, "HOLO-MAT  NO MATCH — " + n + " / " + HoloWorkbenchBlockEntity.SLOTS
                        + " LOADED  ·  SNEAK+USE OFF THE GRID TO CLEAR");
            } else {
                // empty grid — show the hint like the off-grid case does
                player.displayClientMessage(Component.translatable("message.vectoritems.bench_hint")
                        .withStyle(ChatFormatting.AQUA), true);
            }
            return InteractionResult.SUCCESS;
        }
        // off the grid: a loaded grid is cleared in one hit, an empty one shows the hint
        if (n > 0) {
            int back = be.withdrawAll(player);
            world.playSound(null, core, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.5f, 1.1f);
            // "STACK" takes an S for any count above one.
            say(player, "HOLO-MAT  GRID CLEARED — " + back + " STACK" + (back > 1 ? "S" : "") + " RETURNED");
            return InteractionResult.SUCCESS;
        }
        player.displayClientMessage(Component.translatable("message.vectoritems.bench_hint")
                .withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }

    private static final net.minecraft.network.chat.Component SCREEN_TITLE =
            net.minecraft.network.chat.Component.literal("HOLO-WORKBENCH");

    /** Opens a vanilla 3×3 crafting screen anchored to the bench, valid while the player stays near this block. */
    private void openCraftingScreen(Level world, BlockPos anchor, Player player) {
        net.minecraft.world.inventory.ContainerLevelAccess ctx =
                net.minecraft.world.inventory.ContainerLevelAccess.create(world, anchor);
        // Captured here because inside the anonymous menu, `this` is the menu, not the block.
        Block self = this;
        // The screen uses the vanilla menu's own crafting slots, not the bench's nine stored
        // cells. Items placed there never reach the BlockEntity.
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (syncId, inv, p) -> new net.minecraft.world.inventory.CraftingMenu(syncId, inv, ctx) {
                    // Overridden because CraftingMenu's own check expects a crafting table at the
                    // anchor. This one checks for this block at the core position.
                    @Override
                    public boolean stillValid(net.minecraft.world.entity.player.Player user) {
                        return net.minecraft.world.inventory.AbstractContainerMenu.stillValid(ctx, user, self);
                    }
                }, SCREEN_TITLE));
        player.awardStat(net.minecraft.stats.Stats.INTERACT_WITH_CRAFTING_TABLE);
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Drops only when the block itself changes, not on a state change such as rotation. Only
        // the foot has an entity, so only the foot spills.
        if (!state.is(newState.getBlock()) && world.getBlockEntity(pos) instanceof HoloWorkbenchBlockEntity be) {
            Containers.dropContents(world, pos, be);
        }
        super.onRemove(state, world, pos, newState, moved);
    }

    // Shows a literal action-bar message in aqua.
    private static void say(Player player, String s) {
        player.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Quarter turns are clockwise from north: EAST = 1, SOUTH = 2, WEST = 3.
     */
    private static Map<Direction, VoxelShape> facingShapes(VoxelShape north) {
        EnumMap<Direction, VoxelShape> m = new EnumMap<>(Direction.class);
        m.put(Direction.NORTH, north);
        m.put(Direction.EAST, rotateY(north, 1));
        m.put(Direction.SOUTH, rotateY(north, 2));
        m.put(Direction.WEST, rotateY(north, 3));
        return m;
    }

    /** Rotates a shape {@code quarters}x90° about the vertical axis. */
    private static VoxelShape rotateY(VoxelShape shape, int quarters) {
        VoxelShape out = shape;
        for (int i = 0; i < quarters; i++) {
            VoxelShape src = out;
            // A single-element array, because the lambda cannot reassign a local.
            VoxelShape[] acc = {Shapes.empty()};
            // 90° CW about Y in block-local coords: (x,z) -> (1-z, x)
            src.forAllBoxes((x0, y0, z0, x1, y1, z1) ->
                    acc[0] = Shapes.or(acc[0], Shapes.box(1 - z1, y0, x0, 1 - z0, y1, x1)));
            // Each pass rotates the previous pass's output, so n passes give n × 90°.
            out = acc[0];
        }
        return out;
    }
}
