// Stand-in for net.minecraft.client.renderer.texture.TextureManager: holds only what vectoritems calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> byId = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** Registers under {@code minecraft:dynamic/<name>_<n>}, n counting from 1 per name. */
    public ResourceLocation register(String name, DynamicTexture t) {
        int n = counters.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        // The texture is only stored here, unlike the game, which also loads it for drawing when
        // it is registered.
        byId.put(id, t);
        return id;
    }
    public DynamicTexture getTexture(ResourceLocation id) { return byId.get(id); }
    public void release(ResourceLocation id) {
        DynamicTexture t = byId.remove(id);
        if (t != null) t.close();
    }
}
