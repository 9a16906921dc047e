// Stand-in for net.minecraft.tags.BlockTags: holds only what vectoritems calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    /**
     * Members come only from TagKey.add here; in the game these tags are filled from data pack tag
     * files when data loads.
     */
    public static final TagKey<Block> DIRT = create("dirt"), SAND = create("sand"),
            BASE_STONE_OVERWORLD = create("base_stone_overworld"), BASE_STONE_NETHER = create("base_stone_nether"),
            LEAVES = create("leaves"), SNOW = create("snow"), ICE = create("ice"),
            REPLACEABLE_BY_TREES = create("replaceable_by_trees"), FLOWERS = create("flowers"), SAPLINGS = create("saplings"),
            COAL_ORES = create("coal_ores"), IRON_ORES = create("iron_ores"), COPPER_ORES = create("copper_ores"),
            GOLD_ORES = create("gold_ores"), REDSTONE_ORES = create("redstone_ores"), LAPIS_ORES = create("lapis_ores"),
            DIAMOND_ORES = create("diamond_ores"), EMERALD_ORES = create("emerald_ores"), NYLIUM = create("nylium"),
            ENCHANTMENT_POWER_PROVIDER = create("enchantment_power_provider");

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
