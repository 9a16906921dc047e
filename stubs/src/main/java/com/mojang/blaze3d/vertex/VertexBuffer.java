// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer: holds only what vectoritems calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

/** A mesh kept for drawing many times (on the GPU in the game; here the last uploaded mesh). */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private MeshData mesh;
    private boolean closed;

    public VertexBuffer(Usage usage) {}

    public void bind() { bound = this; }
    public static void unbind() { bound = null; }
    public void upload(MeshData m) {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        mesh = m;
    }
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (mesh != null) host.RenderLog.mesh((shader == null ? "none" : shader.getName()) + "/vbo", mesh.vertices().size());
    }
    @Override public void close() { closed = true; mesh = null; if (bound == this) bound = null; }

    public enum Usage { STATIC, DYNAMIC }
}
