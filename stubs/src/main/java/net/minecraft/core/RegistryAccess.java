// Stand-in for net.minecraft.core.RegistryAccess: holds only what vectoritems calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
