/*
 * Implements a face-mounted block with an on/off LIT state and a block entity that only the server
 * ticks. Placement turns FACING toward the clicked face, and the outline is a 10×10×5-pixel plate
 * seated against the block it was mounted on. On the server, right-click is resolved by the held
 * item in a fixed order: maps, dyes, amethyst shard, sneaking, and otherwise a LIT toggle. Each
 * branch confirms itself with a chime or beacon sound and an action-bar line.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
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
 * The Holo-Scene — a placed, face-mounted block that shows the world around it at 1:1.
 * Use toggles it; dyes set its mono tint, an amethyst shard cycles its radius and sneak-use
 * aims it at the player's position.
 */
public class HoloSceneBlock extends BaseEntityBlock {
    public static final MapCodec<HoloSceneBlock> CODEC = simpleCodec(HoloSceneBlock::new);

    /**
     * Unlike the pillar, this facing covers all six directions, including up and down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    // One shape per facing, seated against the face it was mounted on.
    private static final VoxelShape DOWN = Block.box(3, 11, 3, 13, 16, 13);
    private static final VoxelShape UP = Block.box(3, 0, 3, 13, 5, 13);
    private static final VoxelShape NORTH = Block.box(3, 3, 11, 13, 13, 16);
    private static final VoxelShape SOUTH = Block.box(3, 3, 0, 13, 13, 5);
    private static final VoxelShape WEST = Block.box(11, 3, 3, 16, 13, 13);
    private static final VoxelShape EAST = Block.box(0, 3, 3, 5, 13, 13);

    public HoloSceneBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // Placement changes only FACING, so every newly placed scene starts lit.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.DOWN).setValue(LIT, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the clicked face.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns only horizontal directions, so UP and DOWN facings pass through
        // unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(FACING)) {
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // The default branch covers DOWN, the only facing not listed.
            default -> DOWN;
        };
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloSceneBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker exists on the client. On the server, createTickerHelper yields a ticker only
        // when the requested type is this scene's type.
        return world.isClientSide ? null
                : createTickerHelper(type, HoloSceneBlockEntity.TYPE, HoloSceneBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Without the expected entity the click is passed on, not consumed.
        if (!(world.getBlockEntity(pos) instanceof HoloSceneBlockEntity be)) {
            return InteractionResult.PASS;
        }
        // The client only confirms the click; every change below happens on the server.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // A held map changes nothing here but still consumes the click.
        ItemStack held = player.getMainHandItem();
        if (held.is(Items.MAP) || held.is(Items.FILLED_MAP)) {
            return InteractionResult.SUCCESS;
        }
        // Dyes pick the mono tint (cyan / white / red).
        int dye = held.is(Items.CYAN_DYE) ? HoloOpts.M_CYAN
                : held.is(Items.WHITE_DYE) ? HoloOpts.M_WHITE
                : held.is(Items.RED_DYE) ? HoloOpts.M_RED : -1;
        // −1 marks "no dye", so M_NAME is indexed only with 0, 1 or 2.
        if (dye >= 0) {
            be.mono(dye);
            chime(world, pos, 1.6F);
            say(player, "SCENE  TINT  " + HoloOpts.M_NAME[dye]);
            return InteractionResult.SUCCESS;
        }
        if (held.is(Items.AMETHYST_SHARD)) {
            // Cycle the scene radius.
            be.cycleRadius();
            chime(world, pos, 1.2F);
            // The radius is read after cycling, so the message shows the new value.
            say(player, "SCENE  RADIUS  " + be.radius() + "m");
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown()) {
            // Aim the scene at the player's position, relative to the block.
            BlockPos p = player.blockPosition();
            // The offset is in whole blocks. Example: player at (10, 64, −3), block at (8, 60, 0)
            // gives (2, 4, −3).
            be.aim(p.getX() - pos.getX(), p.getY() - pos.getY(), p.getZ() - pos.getZ());
            world.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS,
                    0.42F, 1.8F);
            // The absolute coordinates are reported only when be.aimed() is true after the aim
            // call; otherwise the message reads SELF.
            say(player, be.aimed()
                    ? String.format("SCENE  AIM  %d %d %d", p.getX(), p.getY(), p.getZ())
                    : "SCENE  AIM  SELF");
            return InteractionResult.SUCCESS;
        }
        // Reached only when no earlier branch matched, so sneaking with a dye or shard still
        // applies the item rather than aiming.
        boolean on = !state.getValue(LIT);
        // UPDATE_ALL pushes the new LIT value to clients and neighbours.
        world.setBlock(pos, state.setValue(LIT, on), Block.UPDATE_ALL);
        world.playSound(null, pos, on ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 0.4F, on ? 1.9F : 1.5F);
        say(player, on ? "SCENE  ONLINE  —  " + be.radius() + "m  1:1" : "SCENE  STANDBY");
        return InteractionResult.SUCCESS;
    }

    /**
     * All chimes share volume 0.4; pitch tells the branches apart: 1.6 for tint, 1.2 for radius.
     */
    private static void chime(Level world, BlockPos pos, float pitch) {
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.4F, pitch);
    }

    private static void say(Player player, String s) {
        // The true flag sends the text to the action bar.
        player.displayClientMessage(Component.literal(s).withStyle(ChatFormatting.AQUA), true);
    }
}
