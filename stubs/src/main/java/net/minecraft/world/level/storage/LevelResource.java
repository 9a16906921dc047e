// Stand-in for net.minecraft.world.level.storage.LevelResource: holds only what vectoritems calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
