/*
 * Turns a thin floor slab into a tabletop crafting station whose stored grid and derived result
 * live in HoloMatBlockEntity. Each click's hit point is mapped to a grid cell or the result area
 * by slotOf. Held-item clicks load one unit into a cell or take the crafted result. Empty-handed
 * clicks open the stock crafting menu, or, when sneaking, return cell stacks, rotate the
 * projection or clear the grid. Only the server changes inventory, and every outcome is reported
 * as an action-bar message with a sound. The mat needs a non-air block beneath it and drops its
 * grid when replaced by a different block.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holo-Mat: a floor slab with a 3x3 recipe grid and a result area. Using an item on a grid cell
 * loads one unit into it; using an item on the result area crafts. An empty-handed use opens a
 * crafting screen; sneaking empty-handed pulls a cell back out, turns the projection on an empty
 * cell, or clears the whole grid on the result area.
 */
public class HoloMatBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone, matching the single public
     * constructor.
     */
    public static final MapCodec<HoloMatBlock> CODEC = simpleCodec(HoloMatBlock::new);
    /** Thin one-pixel slab, not a full block. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public HoloMatBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // static block: all state lives in the block entity, no blockstate properties needed.
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        // Any non-air block below counts as support; placement and updateShape both reuse this
        // check.
        return !world.isEmptyBlock(pos.below());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Returning null cancels placement when the clicked position has nothing beneath it.
        return canSurvive(defaultBlockState(), ctx.getLevel(), ctx.getClickedPos()) ? defaultBlockState() : null;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Losing the block below turns the mat into air, and onRemove then drops its grid because
        // air is a different block.
        return !state.canSurvive(world, pos) ? Blocks.AIR.defaultBlockState() : super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    /** Which slot did the click hit? The RESULT (9) or a grid cell by its XZ position. */
    private static int slotOf(BlockPos pos, BlockHitResult hit) {
        Vec3 p = hit.getLocation();
        // Shifts the hit into block-centred coordinates with the slab centre at (0,0); a hit at
        // pos.x + 0.9 gives bx 0.4, which is at least SPLIT_X 0.165, so slot 9, the result area.
        return HoloMatBlockEntity.slotAt(p.x - pos.getX() - 0.5, p.z - pos.getZ() - 0.5);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION; // empty hand falls through to useWithoutItem
        if (!(world.getBlockEntity(pos) instanceof HoloMatBlockEntity be)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client reports SUCCESS only so the hand swings; the server does every grid change.
        if (world.isClientSide) return ItemInteractionResult.SUCCESS;

        int slot = slotOf(pos, hit);
        // A failed craft still returns CONSUME, which ends the interaction so neither
        // useWithoutItem nor the held item's own use runs.
        if (slot == HoloMatBlockEntity.SLOT_RESULT) return craft(world, pos, player, be) ? ItemInteractionResult.SUCCESS : ItemInteractionResult.CONSUME;
        // Here the slot is 0..8 and the stack is non-empty, so placeOne fails only when the cell
        // already holds the same item at its max stack size; creative players keep their held
        // item.
        if (!be.placeOne(slot, stack, player, player.getAbilities().instabuild)) {
            // Cells are shown to the player as 1..9, row-major.
            say(player, "HOLO-MAT  CELL " + (slot + 1) + " FULL");
            return ItemInteractionResult.CONSUME;
        }
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.45f, 1.6f);
        // Reading the cell after placing shows the merged total, and solution appends what the new
        // pattern would assemble.
        say(player, "HOLO-MAT  CELL " + (slot + 1) + " LOADED  "
                + be.getItem(slot).getHoverName().getString().toUpperCase() + "  x" + be.getItem(slot).getCount() + solution(be));
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(world.getBlockEntity(pos) instanceof HoloMatBlockEntity be)) return InteractionResult.PASS;
        if (world.isClientSide) return InteractionResult.SUCCESS;

        // A bare right-click opens a stock crafting window. Sneaking bare-handed works the
        // holographic board instead: pull cells back out, steer the projection on an empty cell,
        // and clear the whole grid by clicking RESULT.
        if (!player.isShiftKeyDown()) {
            // The plain crafting menu has its own grid and does not read or change the mat's
            // stored cells.
            openCraftingScreen(world, pos, player);
            return InteractionResult.CONSUME;
        }

        int slot = slotOf(pos, hit);
        if (slot == HoloMatBlockEntity.SLOT_RESULT) {
            // The returned value counts stacks, not items.
            int back = be.withdrawAll(player);
            if (back > 0) {
                world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.BLOCKS, 0.5f, 1.1f);
                // One stack gives "STACK", two or more give "STACKS".
                say(player, "HOLO-MAT  GRID CLEARED — " + back + " STACK" + (back > 1 ? "S" : "") + " RETURNED");
            } else say(player, "HOLO-MAT  GRID EMPTY  ·  USE (EMPTY HAND) TO OPEN THE 3x3");
            return InteractionResult.SUCCESS;
        }
        // retrieve returns 0 for an empty cell, and that is what routes a sneak-click on an empty
        // cell to turn().
        int n = be.retrieve(slot, player);
        if (n > 0) {
            world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, 0.45f, 1.3f);
            say(player, "HOLO-MAT  CELL " + (slot + 1) + " RETURNED  x" + n + solution(be));
        } else {
            // Each turn advances one 45° step and wraps after 315 back to 0.
            int deg = be.turn();
            world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.35f, 1.9f);
            say(player, "HOLO-MAT  TRACE VIEW " + deg + "°" + solution(be));
        }
        return InteractionResult.SUCCESS;
    }

    private static final net.minecraft.network.chat.Component SCREEN_TITLE =
            net.minecraft.network.chat.Component.literal("HOLO-MAT");

    /** Open the stock crafting screen bound to this Holo-Mat's position. */
    private void openCraftingScreen(Level world, BlockPos anchor, Player player) {
        // Binding the menu to the mat's position lets it check reach and return its grid contents
        // at this spot when closed.
        ContainerLevelAccess ctx = ContainerLevelAccess.create(world, anchor);
        // Captured so the anonymous menu can check that the block at the anchor is still this one.
        Block self = this;
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new CraftingMenu(syncId, inv, ctx) {
                    // The stock check expects a crafting table at the position; this one checks
                    // for this block instead, so the menu stays open.
                    @Override public boolean stillValid(Player user) {
                        return AbstractContainerMenu.stillValid(ctx, user, self);
                    }
                }, SCREEN_TITLE));
        player.awardStat(Stats.INTERACT_WITH_CRAFTING_TABLE);
    }

    /** Take the crafted result into the player's inventory. */
    private static boolean craft(Level world, BlockPos pos, Player player, HoloMatBlockEntity be) {
        // A non-empty result means takeResult has already consumed the pattern and recomputed the
        // preview; empty means no match, no level, or client side.
        ItemStack out = be.takeResult(player);
        if (out.isEmpty()) {
            world.playSound(null, pos, SoundEvents.CRAFTER_FAIL, SoundSource.BLOCKS, 0.4f, 1.4f);
            // filledSlots separates an empty grid from a loaded pattern that matches no recipe.
            say(player, be.filledSlots() == 0
                    ? "HOLO-MAT  NO STOCK — LOAD THE 3x3 GRID"
                    : "HOLO-MAT  NO SOLUTION FOR THIS PATTERN");
            return false;
        }
        String name = out.getHoverName().getString().toUpperCase();
        int count = out.getCount(); // read before add() drains the stack
        // Whatever add cannot fit is left in out and dropped at the player.
        if (!player.getInventory().add(out)) player.drop(out, false);
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 0.55f, 1.2f);
        // solution now reads the pattern left after consumption, so the message shows whether
        // another craft is ready.
        say(player, "HOLO-MAT  ASSEMBLED  " + name + "  x" + count + solution(be));
        return true;
    }

    /** Live order readout: what the current grid would assemble into. */
    private static String solution(HoloMatBlockEntity be) {
        ItemStack r = be.result();
        // The count appears only above one, for example four planks gives " · OAK PLANKS x4".
        return r.isEmpty() ? "" : ("   · " + r.getHoverName().getString().toUpperCase() + (r.getCount() > 1 ? " x" + r.getCount() : ""));
    }

    private static void say(Player player, String s) {
        // The true flag puts the text on the action bar instead of chat.
        player.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.AQUA), true);
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to a different block drops the nine grid cells; the derived result is not
        // part of the container and is not dropped.
        if (!state.is(newState.getBlock()) && world.getBlockEntity(pos) instanceof HoloMatBlockEntity be) Containers.dropContents(world, pos, be);
        super.onRemove(state, world, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloMatBlockEntity(pos, state);
    }
}
