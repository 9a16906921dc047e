// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

/** A whole chunk for the client: its sections and each block entity's update tag. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final ChunkPos pos;
    private final CompoundTag data;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, HolderLookup.Provider registries) {
        this.pos = chunk.getPos();
        this.data = ChunkSerializer.writeForClient(chunk, registries);
    }

    public ChunkPos getPos() { return pos; }
    public CompoundTag getData() { return data; }
    @Override public void handle(ClientGamePacketListener l) { l.handleLevelChunk(this); }
}
