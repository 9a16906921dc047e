// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache: holds only what vectoritems calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ChunkSource;

/** The chunks the server sent; a client never loads or generates one itself. */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    @Override public Level getLevel() { return level; }
    @Override protected LevelChunk loadChunk(int x, int z) { return null; }
}
