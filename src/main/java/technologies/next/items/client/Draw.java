package technologies.next.items.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

/**
 * Shared helper for drawing the mod's immediate-mode meshes.
 */
public final class Draw {
    private Draw() {}

    /** Builds the buffer and draws it with the current shader. A null or empty buffer draws nothing. */
    public static void flush(BufferBuilder buf) {
        if (buf == null) return;
        MeshData built = buf.build();
        // Draws with whatever shader and render state the caller set beforehand; nothing is
        // configured here.
        if (built != null) BufferUploader.drawWithShader(built);
    }
}
