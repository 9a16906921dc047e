// Stand-in for net.minecraft.world.level.chunk.ChunkSource: holds only what vectoritems calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The loaded chunks of one level; subclasses say how a chunk that is not loaded is brought in. */
public abstract class ChunkSource {
    private final Map<Long, LevelChunk> loaded = new HashMap<>();

    public abstract Level getLevel();
    /** Brings a chunk in (read or generate), or null if this side cannot. */
    protected abstract LevelChunk loadChunk(int x, int z);
    protected void onUnload(LevelChunk chunk) {}

    public synchronized LevelChunk getChunkNow(int x, int z) { return loaded.get(ChunkPos.asLong(x, z)); }
    public synchronized boolean hasChunk(int x, int z) { return loaded.containsKey(ChunkPos.asLong(x, z)); }
    /** The chunk, or null if it is not loaded and {@code load} is off. Typed by the caller (the game answers a
     *  LevelChunk): callers both assign it to LevelChunk and test it with {@code instanceof LevelChunk c}, which
     *  only a Java 21 compiler accepts for a LevelChunk-typed result. */
    @SuppressWarnings("unchecked")
    public <C extends ChunkAccess> C getChunk(int x, int z, boolean load) {
        LevelChunk c = getChunkNow(x, z);
        if (c != null || !load) return (C) c;
        c = loadChunk(x, z);
        if (c != null) addChunk(c);
        return (C) c;
    }
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunk(x, z, load); }

    public synchronized List<LevelChunk> loadedChunks() { return new ArrayList<>(loaded.values()); }
    public synchronized int getLoadedChunksCount() { return loaded.size(); }

    /** Makes a chunk part of the level and fires its load. */
    public void addChunk(LevelChunk c) {
        synchronized (this) { loaded.put(c.getPos().toLong(), c); }
        c.setLoaded(true);
        getLevel().onChunkLoaded(c);
    }
    public void unloadChunk(int x, int z) {
        LevelChunk c;
        synchronized (this) { c = loaded.get(ChunkPos.asLong(x, z)); }
        if (c == null) return;
        getLevel().onChunkUnloading(c);
        onUnload(c);
        synchronized (this) { loaded.remove(ChunkPos.asLong(x, z)); }
        c.setLoaded(false);
    }
}
