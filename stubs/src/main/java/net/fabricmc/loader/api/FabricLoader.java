// Stand-in for net.fabricmc.loader.api.FabricLoader: holds only what vectoritems calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() { return net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE; }

    boolean isModLoaded(String id);
    Path getGameDir();
    Path getConfigDir();
}
