// Stand-in for net.minecraft.world.level.chunk.storage.ChunkStorage: holds only what vectoritems calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class ChunkStorage {
    /** The data version a saved chunk was written with, or -1 if it has none. */
    public static int getVersion(CompoundTag tag) {
        return tag.contains("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.getInt("DataVersion") : -1;
    }
}
