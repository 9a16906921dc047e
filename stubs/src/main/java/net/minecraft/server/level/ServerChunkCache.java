// Stand-in for net.minecraft.server.level.ServerChunkCache: holds only what vectoritems calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

/** Server chunks: read back from {@link ChunkMap} if saved, else generated; saved again on unload. */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    @Override public Level getLevel() { return level; }
    public ChunkGenerator getGenerator() { return generator; }

    @Override protected LevelChunk loadChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        // Loads synchronously by joining a finished future, while the game loads chunks
        // asynchronously through chunk statuses.
        var saved = chunkMap.read(pos).join();
        if (saved.isPresent()) return ChunkSerializer.read(level, pos, saved.get());
        LevelChunk c = new LevelChunk(level, pos);
        generator.fill(c);
        return c;
    }
    @Override protected void onUnload(LevelChunk c) { chunkMap.write(c.getPos(), ChunkSerializer.write(c, level.registryAccess())); }
}
