/*
 * Defines the client-to-server cam_aim payload and, through register(), the server receiver for
 * it. The receiver applies the payload's yaw and pitch to a camera servo arm after checking the
 * values and the player's distance.
 */
package technologies.next.items;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** {vectoritems:cam_aim} — client-to-server packet carrying a camera servo's
 *  yaw/pitch, applied to the servo at the given position. */
public final class CamNet {

    private CamNet() {}

    // Maximum distance between the player and the targeted camera.
    private static final double AIM_R = 120.0;

    public record CamAimPayload(BlockPos pos, float yaw, float pitch) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CamAimPayload> ID =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("vectoritems", "cam_aim"));
        /**
         * Encodes position, yaw and pitch in that order; decoding reads the same order into the
         * record constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CamAimPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CamAimPayload::pos,
            ByteBufCodecs.FLOAT, CamAimPayload::yaw,
            ByteBufCodecs.FLOAT, CamAimPayload::pitch,
            CamAimPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public static void register() {
        // The payload codec is registered first, so the receiver can be bound to its ID.
        PayloadTypeRegistry.playC2S().register(CamAimPayload.ID, CamAimPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CamAimPayload.ID, (p, ctx) -> {
            BlockPos pos = p.pos();
            // NaN or infinite angles are dropped before they reach the servo.
            if (!Float.isFinite(p.yaw()) || !Float.isFinite(p.pitch())) return;
            ServerPlayer sp = ctx.player();
            // Compares squared distances, so the limit is 120 blocks. For example, a target 100
            // blocks away gives 10000 ≤ 14400 and passes.
            if (sp.blockPosition().distSqr(pos) > AIM_R * AIM_R) return;
            BlockEntity be = sp.serverLevel().getBlockEntity(pos);
            // Any other block entity, or a servo that is not a camera, is ignored without a reply.
            if (be instanceof ServoArmBlockEntity ca && ca.isCamera())
                ca.applyCamFix(p.yaw(), p.pitch());
        });
    }
}
