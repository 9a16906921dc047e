// Stand-in for net.minecraft.core.HolderLookup: holds only what vectoritems calls.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry lookups handed to (de)serialisers; the stand-in's registries are global. */
    interface Provider {
    }
}
