// Stand-in for net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket: holds only what vectoritems calls.
package net.minecraft.network.protocol.common;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A mod payload on its way to the server, already encoded by its codec. */
public record ServerboundCustomPayloadPacket(ResourceLocation id, byte[] data) implements Packet<ServerGamePacketListenerImpl> {
    @Override public void handle(ServerGamePacketListenerImpl l) { ServerPlayNetworking.receive(l.player, id, data); }
}
