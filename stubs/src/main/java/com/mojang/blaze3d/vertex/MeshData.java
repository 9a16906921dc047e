// Stand-in for com.mojang.blaze3d.vertex.MeshData: holds only what vectoritems calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A finished batch of vertices in one mode and format. */
public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<BufferBuilder.Vertex> vertices) implements AutoCloseable {
    @Override public void close() {}
}
