// Stand-in for net.minecraft.server.packs.resources.ResourceProvider: holds only what vectoritems calls.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds a resource of the game or of a mod: {@code assets/<namespace>/<path>} on the class path. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<InputStream> open(ResourceLocation id);

    /**
     * Reads only the class path, unlike the game's provider, which searches resource packs.
     */
    ResourceProvider CLASSPATH = id -> Optional.ofNullable(ResourceProvider.class.getClassLoader()
            .getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath()));
}
