// Stand-in for com.mojang.blaze3d.vertex.BufferUploader: holds only what vectoritems calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public final class BufferUploader {
    private BufferUploader() {}

    /** Draws the mesh with the current shader: recorded under that shader's name. */
    public static void drawWithShader(MeshData mesh) {
        host.RenderLog.mesh(RenderSystem.shaderName() + "/" + mesh.mode(), mesh.vertices());
    }
}
