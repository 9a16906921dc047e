// Stand-in for net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket: holds only what vectoritems calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;

/** A mod payload on its way to the client, already encoded by its codec. */
public record ClientboundCustomPayloadPacket(ResourceLocation id, byte[] data) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleCustomPayload(this); }
}
