// Stand-in for net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's packet holds these ids in an IntList.
 */
public record ClientboundRemoveEntitiesPacket(List<Integer> ids) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleRemoveEntities(this); }
}
