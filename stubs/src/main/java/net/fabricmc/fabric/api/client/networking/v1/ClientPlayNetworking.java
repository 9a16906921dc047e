// Stand-in for net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().has(type.id()))
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for S2C");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    public static boolean hasGlobalReceiver(ResourceLocation id) { return RECEIVERS.containsKey(id); }

    /** True when connected and the server has a receiver for this payload. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.getConnection() != null && mc.getConnection().getConnection().isConnected()
                && PayloadTypeRegistry.playC2S().has(type.id()) && ServerPlayNetworking.hasGlobalReceiver(type.id());
    }

    /** Encodes the payload with its C2S codec and sends it to the server. */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.playC2S().get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for C2S");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(mc.getConnection().registryAccess());
        codec.encode(buf, payload);
        mc.getConnection().getConnection().sendToServer(new ServerboundCustomPayloadPacket(payload.type().id(), buf.toByteArray()));
    }

    /** A payload arrived from the server: decoded with its S2C codec and handed to its receiver on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(Minecraft mc, ResourceLocation id, byte[] data) {
        // The handler is called at once on the calling thread in this stub; Fabric runs play
        // payload handlers on the client thread.
        PlayPayloadHandler<CustomPacketPayload> h = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.playS2C().get(id);
        if (h == null || codec == null) return;
        CustomPacketPayload p = codec.decode(new RegistryFriendlyByteBuf(data, mc.getConnection().registryAccess()));
        h.receive(p, new Context() {
            @Override public Minecraft client() { return mc; }
            @Override public LocalPlayer player() { return mc.player; }
            @Override public PacketSender responseSender() { return ClientPlayNetworking::send; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    public interface Context {
        Minecraft client();
        LocalPlayer player();
        PacketSender responseSender();
    }
}
