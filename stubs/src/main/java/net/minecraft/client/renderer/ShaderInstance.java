// Stand-in for net.minecraft.client.renderer.ShaderInstance: holds only what vectoritems calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader program. The game's own core shaders exist; one loaded by name needs its {@code shaders/core/<name>.json}. */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    ShaderInstance(String name, VertexFormat format) { this.name = name; this.format = format; }

    public ShaderInstance(ResourceProvider resources, String name, VertexFormat format) throws IOException {
        this(name, format);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("shaders/core/" + name + ".json");
        if (resources.open(id).isEmpty()) throw new IOException("Couldn't load shader " + id + ": not found");
    }

    public String getName() { return name; }
    /** The uniform, or null when the program has none of that name. */
    public Uniform getUniform(String n) { return uniforms.get(n); }
    @Override public void close() {}
}
