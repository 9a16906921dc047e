// Stand-in for net.fabricmc.api.ModInitializer: holds only what vectoritems calls.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
