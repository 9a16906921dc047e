// Stand-in for net.fabricmc.fabric.api.networking.v1.PacketSender: holds only what vectoritems calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads back over one connection. */
@FunctionalInterface
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);

    static PacketSender of(ServerPlayer player) { return p -> ServerPlayNetworking.send(player, p); }
}
