// Stand-in for net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry: holds only what vectoritems calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The payload types each direction knows, with the codec that writes and reads them. */
public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> C2S = new PayloadTypeRegistry<>(), S2C = new PayloadTypeRegistry<>();
    private final Map<ResourceLocation, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() { return C2S; }
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() { return S2C; }

    /**
     * Returns nothing in this stub, while Fabric's register returns the type paired with its
     * codec; a duplicate id throws in both.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Packet type " + type + " is already registered!");
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super B, T> get(ResourceLocation id) {
        return (StreamCodec<? super B, T>) codecs.get(id);
    }
    public boolean has(ResourceLocation id) { return codecs.containsKey(id); }
}
