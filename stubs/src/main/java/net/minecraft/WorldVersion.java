// Stand-in for net.minecraft.WorldVersion: holds only what vectoritems calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();
    String getName();
}
