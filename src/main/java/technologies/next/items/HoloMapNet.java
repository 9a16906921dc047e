/*
 * Registers a client-to-server payload carrying a projector position, view scale, area offsets and
 * option flags. When the sending player is close enough, the payload is applied to the projector
 * block entity at that position. register must run before such packets can be decoded or handled.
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

/** Server side of the holo map — receives a projector's view
 *  (scale, area offset and option flags). */
public final class HoloMapNet {
    /**
     * Holds 24 squared, so the check compares squared distances and needs no square root.
     */
    private static final double REACH_SQ = 576.0; // 24 blocks

    private HoloMapNet() {}

    public record ViewPayload(BlockPos pos, int scale, int offX, int offZ, int opts) implements CustomPacketPayload {
        public static final Type<ViewPayload> ID =
                new Type<>(ResourceLocation.fromNamespaceAndPath("vectoritems", "holo_map_view"));
        /**
         * Fields are written and read in this order: the position, then four variable-length ints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ViewPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ViewPayload::pos,
                ByteBufCodecs.VAR_INT, ViewPayload::scale,
                ByteBufCodecs.VAR_INT, ViewPayload::offX,
                ByteBufCodecs.VAR_INT, ViewPayload::offZ,
                ByteBufCodecs.VAR_INT, ViewPayload::opts,
                ViewPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(ViewPayload.ID, ViewPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ViewPayload.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            BlockPos pos = payload.pos();
            // reach check — don't let a remote packet poke arbitrary block entities
            if (player.blockPosition().distSqr(pos) > REACH_SQ) return;
            if (player.serverLevel().getBlockEntity(pos) instanceof HoloMapProjectorBlockEntity be) {
                // The view is applied before the options, and nothing is applied unless the block
                // entity at that position is a projector.
                be.applyView(payload.scale(), payload.offX(), payload.offZ());
                be.applyOpts(payload.opts());
            }
        });
    }
}
