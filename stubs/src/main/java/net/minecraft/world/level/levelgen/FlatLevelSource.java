// Stand-in for net.minecraft.world.level.levelgen.FlatLevelSource: holds only what vectoritems calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

/** Superflat terrain: the same layers, bottom up, in every column. */
public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;
    private final int seaLevel;

    public FlatLevelSource(List<BlockState> layers, int seaLevel) { this.layers = layers; this.seaLevel = seaLevel; }

    @Override public void fill(LevelChunk c) {
        int y0 = c.getLevel().getMinBuildHeight();
        for (int i = 0; i < layers.size(); i++)
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) c.setBlockStateRaw(x, y0 + i, z, layers.get(i));
    }
    /**
     * Returns whatever was passed in; the game's flat generator answers a fixed sea level of -63
     * instead.
     */
    @Override public int getSeaLevel() { return seaLevel; }
    @Override public Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> getTypeNameForDataFixer() {
        return Optional.of(ResourceKey.create(Registries.CHUNK_GENERATOR, ResourceLocation.withDefaultNamespace("flat")));
    }
}
