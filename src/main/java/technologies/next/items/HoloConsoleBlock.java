/*
 * A desk block with a horizontal facing and an on/off LIT flag. It faces the placer when set down,
 * and every empty-hand use flips LIT on the server, with a beacon sound and an action-bar message.
 * The outline is a full-footprint slab whose height comes from topY(), and Pedestal overrides both
 * topY() and the shape to stand as a narrow column. A HoloConsoleBlockEntity is created for each
 * placed block.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holo console: a low desk facing the player who placed it. Right-clicking switches it on and
 * off ({@link #LIT}); a lit console opens its card fan to a player looking at it and makes the
 * storage gauges visible. {@link Pedestal} is the same console on a tall column.
 */
public class HoloConsoleBlock extends BaseEntityBlock {
    /**
     * The codec builds the base console; Pedestal declares its own codec so codec() can return the
     * subclass type.
     */
    public static final MapCodec<HoloConsoleBlock> CODEC = simpleCodec(HoloConsoleBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public HoloConsoleBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // New consoles start switched off, facing north, until placement turns them to the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    /** Height of the console's top surface, in blocks. */
    public float topY() {
        // 0.1875 blocks is 3 px, which is the height getShape uses below.
        return 0.1875F;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The console faces back toward the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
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
        // topY() * 16 turns blocks into pixels, giving a 16 by 16 footprint 3 px tall.
        return Block.box(0, 0, 0, 16, topY() * 16, 16);
    }

    /**
     * BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to be
     * drawn.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloConsoleBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client returns success without touching state; the server's setBlock below carries
        // the change to clients.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        // The new value is the inverse of the current LIT, so repeated uses alternate between on
        // and off.
        boolean on = !state.getValue(LIT);
        // UPDATE_ALL both notifies neighbours and sends the new state to clients.
        world.setBlock(pos, state.setValue(LIT, on), Block.UPDATE_ALL);
        // The two beacon sounds differ by event and pitch, with 1.9 for switching on and 1.5 for
        // standby.
        world.playSound(null, pos, on ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 0.4F, on ? 1.9F : 1.5F);
        player.displayClientMessage(Component.literal(on ? "CONSOLE  ONLINE" : "CONSOLE  STANDBY")
                .withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }

    /** The console on a tall column: same behaviour, its top 14 px up. */
    public static class Pedestal extends HoloConsoleBlock {
        /**
         * The codec rebuilds a Pedestal rather than the base console.
         */
        public static final MapCodec<Pedestal> CODEC = simpleCodec(Pedestal::new);

        public Pedestal(BlockBehaviour.Properties settings) {
            super(settings);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        @Override
        public float topY() {
            // 0.875 blocks is 14 px.
            return 0.875F;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
            // A 10 by 10 px column centred in the block, reaching topY() * 16 = 14 px.
            return Block.box(3, 0, 3, 13, topY() * 16, 13);
        }
    }
}
