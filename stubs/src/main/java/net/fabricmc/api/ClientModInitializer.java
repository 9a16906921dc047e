// Stand-in for net.fabricmc.api.ClientModInitializer: holds only what vectoritems calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
