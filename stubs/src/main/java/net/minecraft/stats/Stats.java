// Stand-in for net.minecraft.stats.Stats: holds only what vectoritems calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Stats {
    private Stats() {}

    public static final ResourceLocation INTERACT_WITH_CRAFTING_TABLE = ResourceLocation.withDefaultNamespace("interact_with_crafting_table");
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>("crafted");

    public static final class StatType<T> {
        private final String name;
        StatType(String name) { this.name = name; }
        /**
         * Makes a new Stat each call; the game caches one per value.
         */
        public Stat<T> get(T value) { return new Stat<>(name, value); }
    }
}
