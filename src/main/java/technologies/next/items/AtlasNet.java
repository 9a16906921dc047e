/*
 * Defines the three atlas payloads and connects them, together with the server lifecycle, tick and
 * chunk events, to TerrainAtlas. Hello and Tiles travel server to client, Want travels client to
 * server, and each incoming Want is handed to TerrainAtlas.onWant with the sending player, the
 * dimension and the packed chunk keys. On join a client that accepts Hello is sent the current
 * session mark, and on disconnect TerrainAtlas.onLeave is called for the player.
 */
package technologies.next.items;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The atlas packets, server side: {@code Hello} announces the session mark
 * on join, {@code Want} asks for chunks, {@code Tiles} answers with a blob.
 */
public final class AtlasNet {
    private AtlasNet() {}

    /** Chunks per request: one 32x32-chunk region. */
    public static final int MAX_WANT = 1024;
    /** Byte cap for one {@code Tiles} blob. */
    public static final int MAX_BLOB = 1 << 20;

    /** @param mark the server's session mark. */
    public record Hello(String mark) implements CustomPacketPayload {
        public static final Type<Hello> ID = new Type<>(
                ResourceLocation.fromNamespaceAndPath("vectoritems", "atlas_hello"));
        /**
         * The mark is written and read with a 64-character limit on both sides, so a longer mark
         * makes the encoder throw rather than truncate.
         */
        public static final StreamCodec<FriendlyByteBuf, Hello> CODEC =
                StreamCodec.ofMember((v, buf) -> buf.writeUtf(v.mark(), 64),
                        buf -> new Hello(buf.readUtf(64)));
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record Want(ResourceLocation dim, long[] chunks) implements CustomPacketPayload {
        public static final Type<Want> ID = new Type<>(
                ResourceLocation.fromNamespaceAndPath("vectoritems", "atlas_want"));
        public static final StreamCodec<FriendlyByteBuf, Want> CODEC = StreamCodec.ofMember(
                (v, buf) -> {
                    buf.writeResourceLocation(v.dim());
                    // The encoder keeps only the first MAX_WANT keys, so a 1500-key request
                    // reaches the server as its first 1024 keys and the count written always
                    // matches the longs that follow.
                    int n = Math.min(MAX_WANT, v.chunks().length);
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) buf.writeLong(v.chunks()[i]);
                },
                buf -> {
                    ResourceLocation dim = buf.readResourceLocation();
                    int n = buf.readVarInt();
                    // The count is checked before the array is allocated, so a negative or
                    // oversized count read from the wire fails the decode instead of sizing the
                    // allocation.
                    if (n < 0 || n > MAX_WANT) throw new IllegalArgumentException("atlas_want: " + n + " chunks");
                    long[] c = new long[n];
                    for (int i = 0; i < n; i++) c[i] = buf.readLong();
                    return new Want(dim, c);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * The count travels beside the blob and is not checked against it here; callers must keep the
     * two consistent.
     */
    public record Tiles(String mark, ResourceLocation dim, int count, byte[] blob)
            implements CustomPacketPayload {
        public static final Type<Tiles> ID = new Type<>(
                ResourceLocation.fromNamespaceAndPath("vectoritems", "atlas_tiles"));
        public static final StreamCodec<FriendlyByteBuf, Tiles> CODEC = StreamCodec.ofMember(
                (v, buf) -> {
                    buf.writeUtf(v.mark(), 64);
                    buf.writeResourceLocation(v.dim());
                    buf.writeVarInt(v.count());
                    // The blob goes out as a VarInt length plus its bytes, and the receiving
                    // decoder accepts at most MAX_BLOB, which is 1,048,576 bytes.
                    buf.writeByteArray(v.blob());
                },
                buf -> new Tiles(buf.readUtf(64), buf.readResourceLocation(),
                        buf.readVarInt(), buf.readByteArray(MAX_BLOB)));
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * Registers payload types, the Want receiver and all event hooks in one call; each payload
     * type is registered only in the direction it travels.
     */
    public static void register() {
        PayloadTypeRegistry.playS2C().register(Hello.ID, Hello.CODEC);
        PayloadTypeRegistry.playC2S().register(Want.ID, Want.CODEC);
        PayloadTypeRegistry.playS2C().register(Tiles.ID, Tiles.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(Want.ID, (payload, ctx) ->
                TerrainAtlas.onWant(ctx.player(), payload.dim(), payload.chunks()));

        ServerLifecycleEvents.SERVER_STARTED.register(TerrainAtlas::onStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(TerrainAtlas::onStopping);
        ServerTickEvents.END_SERVER_TICK.register(TerrainAtlas::onTick);
        ServerChunkEvents.CHUNK_LOAD.register(TerrainAtlas::onChunkLoad);
        ServerChunkEvents.CHUNK_UNLOAD.register(TerrainAtlas::onChunkUnload);

        // Announce the session mark to clients that speak the channel.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // canSend is true only once the client has declared the Hello channel, so vanilla
            // clients receive nothing.
            if (!ServerPlayNetworking.canSend(handler.player, Hello.ID)) return;
            String mark = TerrainAtlas.mark();
            // A null mark, such as before a session mark has been established, sends no Hello at
            // all.
            if (mark != null) ServerPlayNetworking.send(handler.player, new Hello(mark));
        });
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> TerrainAtlas.onLeave(handler.player));
    }

    /** Send only if the client accepts this payload type. */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Checks the payload's own type, so one helper serves both Hello and Tiles and silently
        // drops payloads for clients without the channel.
        if (ServerPlayNetworking.canSend(player, payload.type()))
            ServerPlayNetworking.send(player, payload);
    }
}
