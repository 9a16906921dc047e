// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder: holds only what vectoritems calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Collects vertices (position, colour, uv, light, normal) until {@link #build()}. */
public class BufferBuilder implements VertexConsumer {
    /** One vertex as written. */
    public static final class Vertex {
        public float x, y, z, u, v, nx, ny, nz;
        public int color = 0xFFFFFFFF, light, overlay;
        Vertex(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }

    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;
    private boolean building = true;

    /**
     * The ByteBufferBuilder argument is ignored in this stub, and vertices go to a heap list; the
     * game's builder writes vertex bytes into that buffer and skips elements its format lacks,
     * while here every setter stores its value whatever the format.
     */
    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode; this.format = format;
    }

    public VertexFormat.Mode mode() { return mode; }
    public VertexFormat format() { return format; }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        current = new Vertex(x, y, z);
        vertices.add(current);
        return this;
    }
    private Vertex cur() {
        if (current == null) throw new IllegalStateException("Not building a vertex");
        return current;
    }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        cur().color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        return this;
    }
    @Override public VertexConsumer setUv(float u, float v) { cur().u = u; cur().v = v; return this; }
    @Override public VertexConsumer setUv1(int u, int v) { cur().overlay = (v << 16) | (u & 0xFFFF); return this; }
    @Override public VertexConsumer setUv2(int u, int v) { cur().light = (v << 16) | (u & 0xFFFF); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { cur().nx = x; cur().ny = y; cur().nz = z; return this; }

    /** The finished mesh, or null when nothing was written. */
    public MeshData build() {
        building = false;
        if (vertices.isEmpty()) return null;
        return new MeshData(mode, format, List.copyOf(vertices));
    }
}
