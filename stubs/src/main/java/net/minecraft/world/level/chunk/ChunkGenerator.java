// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator: holds only what vectoritems calls.
package net.minecraft.world.level.chunk;

import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.ResourceKey;

/** Fills new chunks with terrain. */
public abstract class ChunkGenerator {
    public abstract void fill(LevelChunk chunk);
    public abstract int getSeaLevel();
    public abstract Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> getTypeNameForDataFixer();
}
