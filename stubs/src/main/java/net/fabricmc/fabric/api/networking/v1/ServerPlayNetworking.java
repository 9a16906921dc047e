// Stand-in for net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: holds only what vectoritems calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().has(type.id()))
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for C2S");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    public static boolean hasGlobalReceiver(ResourceLocation id) { return RECEIVERS.containsKey(id); }

    /** True when the player's client declared a receiver for this payload. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Fabric answers this from the channels the client announced; this stub instead asks the
        // host's client listener through Channels, and gives false when the player has no
        // connection.
        return player.connection != null && player.connection.connection.getClientListener() instanceof Channels c && c.canReceive(type.id());
    }

    /** Encodes the payload with its S2C codec and queues it for the player's client. */
    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.playS2C().get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for S2C");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.getServer().registryAccess());
        codec.encode(buf, payload);
        player.connection.send(new ClientboundCustomPayloadPacket(payload.type().id(), buf.toByteArray()));
    }

    /** A payload arrived from a client: decoded with its C2S codec and handed to its receiver on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, ResourceLocation id, byte[] data) {
        // Fabric's ServerPlayNetworking has no receive method; here the handler is called directly
        // on the calling thread, and an id that lacks a receiver or a C2S codec is ignored without
        // any error.
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.playC2S().get(id);
        if (h == null || codec == null) return;
        CustomPacketPayload p = codec.decode(new RegistryFriendlyByteBuf(data, player.getServer().registryAccess()));
        h.receive(p, new Context() {
            @Override public ServerPlayer player() { return player; }
            @Override public MinecraftServer server() { return player.getServer(); }
            @Override public PacketSender responseSender() { return PacketSender.of(player); }
        });
    }

    /** A client end that tells which payloads it has receivers for. */
    public interface Channels { boolean canReceive(ResourceLocation id); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    public interface Context {
        ServerPlayer player();
        MinecraftServer server();
        PacketSender responseSender();
    }
}
