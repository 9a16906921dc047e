// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage: holds only what vectoritems calls.
package net.minecraft.world.level.storage;

import java.io.File;

/** A dimension's data folder. */
public class DimensionDataStorage {
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

}
