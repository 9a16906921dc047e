// Stand-in for net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket: holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleForgetLevelChunk(this); }
}
