/*
 * Registers the servo arm's client-to-server settings message and a hook on block use. The
 * message's type and codec are registered first, then a server receiver checks the sender's
 * distance and the block entity's type before passing the settings to the arm. The use hook stops
 * main-hand sneak-use on the arm block on the server and lets every other use pass through.
 */
package technologies.next.items;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Networking for the servo arm: the config message from the client, and the
 * sneak-use handling on the arm block.
 */
public final class ServoArmNet {

    /** The arm's mode, fast and sound settings for the block at {@code pos}. */
    public record ConfigPayload(BlockPos pos, int mode, boolean fast, boolean sound) implements CustomPacketPayload {
        public static final Type<ConfigPayload> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("vectoritems", "servo_arm_config"));
        /**
         * Fields are written and read in this order: position, mode as a var int, then the two
         * booleans; client and server must agree on it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ConfigPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ConfigPayload::pos,
            ByteBufCodecs.VAR_INT, ConfigPayload::mode,
            ByteBufCodecs.BOOL, ConfigPayload::fast,
            ByteBufCodecs.BOOL, ConfigPayload::sound,
            ConfigPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    private ServoArmNet() {}

    public static void register() {
        // The payload type is registered before the receiver for its ID is added.
        PayloadTypeRegistry.playC2S().register(ConfigPayload.ID, ConfigPayload.CODEC);

        // C2S — apply the arm's settings
        ServerPlayNetworking.registerGlobalReceiver(ConfigPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            BlockPos pos = payload.pos();
            // distSqr above 64 means farther than 8 blocks; a position 9 blocks east (81) is
            // ignored.
            if (player.blockPosition().distSqr(pos) > 64) return; // reach limit
            BlockEntity be = player.serverLevel().getBlockEntity(pos);
            // Positions that no longer hold an arm, such as a block broken before the packet
            // arrived, are skipped.
            if (be instanceof ServoArmBlockEntity arm) {
                arm.applyConfig(payload.mode(), payload.fast(), payload.sound());
            }
        });

        // Sneak-using a servo arm with the main hand is consumed on the server.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only the server's main-hand call can reach the SUCCESS branch.
            if (world.isClientSide || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (player.isShiftKeyDown()
                    && world.getBlockState(hit.getBlockPos()).getBlock() == VectorItems.SERVO_ARM) {
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
    }
}
