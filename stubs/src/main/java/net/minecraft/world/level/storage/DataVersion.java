// Stand-in for net.minecraft.world.level.storage.DataVersion: holds only what vectoritems calls.
package net.minecraft.world.level.storage;

public record DataVersion(int version) {
    public int getVersion() { return version; }
}
