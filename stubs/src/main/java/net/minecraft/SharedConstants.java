// Stand-in for net.minecraft.SharedConstants: holds only what vectoritems calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    private SharedConstants() {}

    /** The game version this stand-in speaks for: 1.21.1, data version 3955. */
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override public DataVersion getDataVersion() { return new DataVersion(3955); }
        @Override public String getName() { return "1.21.1"; }
    };

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
