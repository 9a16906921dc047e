/*
 * Defines a horizontally facing turret block whose block entity keeps an arrow magazine. On the
 * server, player interactions load arrows into it, eject it, or report its count as an aqua
 * action-bar message. Non-arrow uses are passed on to default handling, which reaches
 * useWithoutItem. onRemove drops the magazine into the world when the turret is replaced by a
 * different block. getTicker wires separate client and server tick routines from
 * SentryTurretBlockEntity, while the invisible render shape leaves drawing to other code.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The sentry turret: a placed block with an internal arrow magazine.
 * Right-click with arrows to load, sneak-right-click to unload.
 */
public class SentryTurretBlock extends BaseEntityBlock {

    public static final MapCodec<SentryTurretBlock> CODEC = simpleCodec(SentryTurretBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Three stacked boxes in sixteenths of a block: a 12x12 base 2.5 high, an 8x8 middle reaching
     * 6.9, and a 4x4 column up to 12. Outline and collision both use this union, so the turret is
     * shorter and narrower than a full block.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(2, 0, 2, 14, 2.5, 14),
            Block.box(4, 2.5, 4, 12, 6.9, 12),
            Block.box(6, 6.9, 6, 10, 12, 10));

    public SentryTurretBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // North is only the fallback; real placements set FACING through getStateForPlacement.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // FACING has to be registered here, or the setValue calls in the constructor and at
        // placement would throw for an unknown property.
        b.add(new Property[]{FACING});
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Takes the horizontal direction the placing player is looking, so the turret faces the
        // same way as its placer.
        return this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) { return SHAPE; }

    @Override protected VoxelShape getCollisionShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) { return SHAPE; }

    // Not drawn through the block model.
    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.INVISIBLE; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SentryTurretBlockEntity(pos, state);
    }

    /** Using arrows on the turret loads them into its magazine (creative players keep their stack). */
    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level world, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Without a turret block entity at this position there is no magazine, so the use falls
        // through to normal handling.
        if (!(world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!stack.is(Items.ARROW) && !stack.is(Items.TIPPED_ARROW)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success so the hand swings; loading, sound and messages run on
        // the server side alone.
        if (world.isClientSide) return ItemInteractionResult.SUCCESS;
        // In creative mode a copy is passed, so whatever load does to the stack leaves the
        // player's real arrows untouched. A return of 0 means no arrows were taken.
        int taken = be.load(player.getAbilities().instabuild ? stack.copy() : stack);
        if (taken == 0) {
            say(player, "TURRET  MAGAZINE FULL \u2014 " + be.magazineCount() + " / 256");
            // CONSUME still marks the use as handled, so no default interaction follows, but no
            // load sound plays.
            return ItemInteractionResult.CONSUME;
        }
        world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 1.6f);
        say(player, "TURRET  LOADED +" + taken + "  \u2014  " + be.magazineCount() + " / 256");
        return ItemInteractionResult.SUCCESS;
    }

    /** Sneak-right-click with an empty hand ejects the magazine; otherwise reports the round count. */
    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be)) {
            return InteractionResult.PASS;
        }
        if (world.isClientSide) return InteractionResult.SUCCESS;
        // Ejecting needs both sneaking and at least one round. A sneak on an empty turret falls
        // through to the empty-status message.
        if (player.isShiftKeyDown() && be.magazineCount() > 0) {
            ItemStack out = be.unload();
            // If the inventory cannot take the whole stack, whatever is left in it is dropped at
            // the player instead.
            if (!player.getInventory().add(out)) player.drop(out, false);
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.6f, 1.2f);
            say(player, "TURRET  MAGAZINE EJECTED");
            return InteractionResult.SUCCESS;
        }
        int mag = be.magazineCount();
        say(player, mag > 0
                ? "TURRET  " + mag + " ROUNDS  \u2014  SNEAK+USE TO EJECT"
                : "TURRET  EMPTY \u2014 USE WITH ARROWS TO LOAD");
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // state.is(newState.getBlock()) stays true when only the facing changes, so the magazine
        // spills only when the turret is broken or replaced. This runs before super.onRemove,
        // which discards the block entity.
        if (!state.is(newState.getBlock()) && world.getBlockEntity(pos) instanceof SentryTurretBlockEntity be) {
            ItemStack mag = be.unload();
            if (!mag.isEmpty()) Block.popResource(world, pos, mag);
        }
        super.onRemove(state, world, pos, newState, moved);
    }

    private static void say(Player player, String msg) {
        // Passing true shows the text in the action bar above the hotbar rather than in chat.
        player.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.AQUA), true);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the type matches the registered turret
        // block entity type. The client or server routine is picked from the level's side.
        return createTickerHelper(type, VectorItems.SENTRY_TURRET_BE,
                world.isClientSide
                        ? (lvl, p, st, be) -> SentryTurretBlockEntity.clientTick(lvl, p, st, be)
                        : (lvl, p, st, be) -> SentryTurretBlockEntity.serverTick(lvl, p, st, be));
    }
}
