/*
 * Defines a horizontally facing block with a block entity, one fixed outline and collision shape,
 * and no block model drawn by the standard block renderer. The same class serves two variants
 * chosen by the variant field, which picks the codec and the message prefix and sound pitch of
 * feedback. Using it with an empty hand changes settings on its ServoArmBlockEntity on the server.
 * That is camera recording or camera mode when the entity reports camera use, otherwise tool or
 * mode, each followed by a sound and an action-bar message. Ticking is handed to
 * ServoArmBlockEntity's client or server tick depending on side.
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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

@SuppressWarnings("deprecation")
public class ServoArmBlock extends BaseEntityBlock {

    /**
     * Variant ids stored in the variant field.
     */
    public static final int V_SERVO_ARM = 0;
    public static final int V_U = 1;

    /**
     * simpleCodec passes only the properties, so CODEC builds the default variant through the
     * one-argument constructor and CODEC_U builds V_U.
     */
    public static final MapCodec<ServoArmBlock> CODEC = simpleCodec(ServoArmBlock::new);
    public static final MapCodec<ServoArmBlock> CODEC_U = simpleCodec(s -> new ServoArmBlock(s, V_U));
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public final int variant;

    /**
     * Boxes are in sixteenths of a block: a wide base plate, a smaller second tier, and two
     * crossed columns reaching the top. The same shape serves as outline and collision.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(1.4, 0, 0.6, 14.6, 3.4, 15.4),
            Block.box(2.2, 3.4, 2.2, 13.8, 7.2, 13.8),
            Block.box(4.6, 7.2, 3.2, 11.4, 16, 12.8),
            Block.box(3.2, 7.2, 4.6, 12.8, 16, 11.4)
    );

    public ServoArmBlock(BlockBehaviour.Properties settings) {
        this(settings, V_SERVO_ARM);
    }

    public ServoArmBlock(BlockBehaviour.Properties settings, int variant) {
        super(settings);
        this.variant = variant;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return variant == V_U ? CODEC_U : CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Facing is the opposite of the placer's horizontal look direction, so the front points
        // back at the placer.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE keeps the standard block renderer from drawing a model for this block.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ServoArmBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Returns PASS when no ServoArmBlockEntity is present. The client reports SUCCESS at once
        // and leaves the state change to the server.
        if (!(world.getBlockEntity(pos) instanceof ServoArmBlockEntity be)) return InteractionResult.PASS;
        if (world.isClientSide) return InteractionResult.SUCCESS;

        // Camera handling takes precedence, so tool and mode cannot be cycled while isCamera
        // holds.
        if (be.isCamera()) {
            if (player.isShiftKeyDown()) {
                boolean on = be.toggleRec();
                world.playSound(null, pos, on ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_HAT.value(),
                        SoundSource.BLOCKS, 0.5f, on ? 1.6f : 1.1f);
                player.displayClientMessage(Component.literal("U  ").append(Component.translatable(on ? "message.vectoritems.rec_on" : "message.vectoritems.rec_off")).withStyle(on ? ChatFormatting.RED : ChatFormatting.GRAY), true);
                return InteractionResult.SUCCESS;
            }
            // The message key is message.vectoritems.cam_ followed by the returned index, so each
            // index needs a translation. Pitch rises 0.16 per step, so index 2 plays at 1.62.
            int cm = be.cycleCamMode();
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.45f, 1.3f + cm * 0.16f);
            player.displayClientMessage(Component.literal("U  ").append(Component.translatable("message.vectoritems.cam_" + cm)).withStyle(ChatFormatting.AQUA), true);
            return InteractionResult.SUCCESS;
        }

        if (player.isShiftKeyDown()) {
            // Tool index 0 is shown gray, others aqua.
            int tl = be.cycleTool();
            world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.45f, 1.15f + tl * 0.18f);
            player.displayClientMessage(Component.literal(variant == V_U ? "U  " : "Servo Arm  ").append(Component.translatable("message.vectoritems.tool_" + tl)).withStyle(tl == 0 ? ChatFormatting.GRAY : ChatFormatting.AQUA), true);
            return InteractionResult.SUCCESS;
        }

        // Mode pitch starts at 1.22 for the U variant or 1.1 otherwise, and rises 0.22 per mode
        // index.
        int mode = be.cycleMode();
        world.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, (variant == V_U ? 1.22f : 1.1f) + mode * 0.22f);
        player.displayClientMessage(Component.literal(variant == V_U ? "U  " : "Servo Arm  ").append(be.statusText()).withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when type is SERVO_ARM_BE; the side is fixed
        // when the ticker is created.
        return createTickerHelper(type, VectorItems.SERVO_ARM_BE, world.isClientSide
                ? (l, p, s, e) -> ServoArmBlockEntity.clientTick(l, p, s, e)
                : (l, p, s, e) -> ServoArmBlockEntity.serverTick(l, p, s, e));
    }
}
