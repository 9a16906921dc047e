// Stand-in for net.minecraft.server.level.ChunkMap: holds only what vectoritems calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Saved chunks of one dimension: the NBT the chunk codec wrote when the chunk was unloaded. */
public class ChunkMap {
    private final Map<Long, CompoundTag> storage = new ConcurrentHashMap<>();

    public void write(ChunkPos pos, CompoundTag tag) { storage.put(pos.toLong(), tag.copy()); }
    public boolean isSaved(ChunkPos pos) { return storage.containsKey(pos.toLong()); }

    /** The saved chunk, or empty if it was never saved. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        CompoundTag t = storage.get(pos.toLong());
        return CompletableFuture.completedFuture(Optional.ofNullable(t == null ? null : t.copy()));
    }

    /** Brings an older chunk tag to the current data version; the stand-in's layout has not changed between versions. */
    public CompoundTag upgradeChunkTag(ResourceKey<Level> dim, Supplier<DimensionDataStorage> storage, CompoundTag tag,
                                       Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> generator) {
        CompoundTag t = tag.copy();
        t.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        return t;
    }
}
