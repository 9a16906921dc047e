// Stand-in for net.minecraft.world.level.biome.Biome: holds only what vectoritems calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    public static final Holder<Biome> PLAINS = new Holder.Reference<>(
            ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome")),
                    ResourceLocation.withDefaultNamespace("plains")), new Biome(0.8F, true));

    private final float temperature;
    private final boolean precipitation;

    public Biome(float temperature, boolean precipitation) { this.temperature = temperature; this.precipitation = precipitation; }

    public float getBaseTemperature() { return temperature; }
    public boolean hasPrecipitation() { return precipitation; }
}
