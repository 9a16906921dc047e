/*
 * Defines the three scene payloads and wires them to SceneCapture. register records the payload
 * codecs and then adds two receivers, each checking reach and that the target block entity is a
 * HoloSceneBlockEntity: Set binds or clears a projector's selection, and Want starts a capture. It
 * also hooks server ticks to drive captures and disconnects to cancel them. Replies go out through
 * send, which checks that the client can receive Part.
 */
package technologies.next.items;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The whole-scene protocol:
 *   C2S Set   - bind/clear a selection on a nearby projector.
 *   C2S Want  - ask the server to build + stream a blob for that block.
 *   S2C Part  - one slice of the packed SceneBlob, at most PART bytes.
 * Every transfer carries the token the client sent with its request.
 */
public final class SceneNet {
    /** Max bytes per Part. */
    public static final int PART = 32_768;
    /** Server-side interaction reach, in blocks. */
    public static final double REACH = 48.0;

    private SceneNet() {
    }

    /**
     * Compares squared distances, so the limit is 48² = 2304.
     */
    static boolean near(ServerPlayer p, BlockPos pos) {
        return p.blockPosition().distSqr(pos) <= REACH * REACH;
    }

    public static void register() {
        // Payload types are registered before the receivers that use them.
        PayloadTypeRegistry.playC2S().register(Set.ID, Set.CODEC);
        PayloadTypeRegistry.playC2S().register(Want.ID, Want.CODEC);
        PayloadTypeRegistry.playS2C().register(Part.ID, Part.CODEC);

        // The selection is bound only when the player is within reach and the block is a
        // projector; a null selection from the codec is passed through unchanged.
        ServerPlayNetworking.registerGlobalReceiver(Set.ID, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            if (!near(sp, p.pos())) {
                return;
            }
            BlockEntity be = sp.serverLevel().getBlockEntity(p.pos());
            if (be instanceof HoloSceneBlockEntity s) {
                s.scene(p.sel());
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(Want.ID, (p, ctx) -> {
            ServerPlayer sp = ctx.player();
            // Uses the same reach and projector checks; the capture uses the selection carried in
            // the packet and the client's token.
            if (near(sp, p.pos())
                    && sp.serverLevel().getBlockEntity(p.pos()) instanceof HoloSceneBlockEntity) {
                SceneCapture.start(sp, p.sel(), p.token());
            }
        });
        // Drive in-flight captures and drop a player's jobs on disconnect.
        ServerTickEvents.END_SERVER_TICK.register(SceneCapture::tick);
        ServerPlayConnectionEvents.DISCONNECT.register(
                (h, s) -> SceneCapture.cancel(h.player.getUUID()));
    }

    /** Send only if the client can receive this packet. */
    static void send(ServerPlayer p, Part part) {
        // A client without this channel gets nothing, refusal notes included.
        if (ServerPlayNetworking.canSend(p, Part.ID)) {
            ServerPlayNetworking.send(p, part);
        }
    }

    public record Set(BlockPos pos, SceneSelection sel) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Set> ID = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("vectoritems", "scene_set"));
        public static final StreamCodec<FriendlyByteBuf, Set> CODEC = StreamCodec.ofMember(
                (v, buf) -> {
                    // A presence flag is written before the selection so that null can travel, and
                    // the reader follows the same order.
                    buf.writeBlockPos(v.pos);
                    buf.writeBoolean(v.sel != null);
                    if (v.sel != null) {
                        v.sel.write(buf);
                    }
                },
                buf -> {
                    BlockPos p = buf.readBlockPos();
                    return new Set(p, buf.readBoolean() ? SceneSelection.read(buf) : null);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record Want(BlockPos pos, SceneSelection sel, int token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Want> ID = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("vectoritems", "scene_want"));
        public static final StreamCodec<FriendlyByteBuf, Want> CODEC = StreamCodec.ofMember(
                (v, buf) -> {
                    // The reader expects the fields in the order position, selection, token; the
                    // selection is written unconditionally, so it must not be null.
                    buf.writeBlockPos(v.pos);
                    v.sel.write(buf);
                    buf.writeVarInt(v.token);
                },
                buf -> new Want(buf.readBlockPos(), SceneSelection.read(buf), buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record Part(int token, int idx, int total, String note, byte[] blob)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Part> ID = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("vectoritems", "scene_part"));
        public static final StreamCodec<FriendlyByteBuf, Part> CODEC = StreamCodec.ofMember(
                (v, buf) -> {
                    buf.writeVarInt(v.token);
                    buf.writeVarInt(v.idx);
                    buf.writeVarInt(v.total);
                    // The note is capped at 128 characters. The reader accepts blobs of up to PART
                    // + 64 bytes, so a full PART slice fits.
                    buf.writeUtf(v.note, 128);
                    buf.writeByteArray(v.blob);
                },
                buf -> new Part(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readUtf(128), buf.readByteArray(PART + 64)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
