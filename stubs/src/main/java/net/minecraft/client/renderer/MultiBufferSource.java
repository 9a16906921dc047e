// Stand-in for net.minecraft.client.renderer.MultiBufferSource: holds only what vectoritems calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer); }

    /** One builder per render type; {@link #endBatch()} draws them (recorded per render type). */
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder buffer;
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder buffer) { this.buffer = buffer; }

        /**
         * Keeps one open builder per type at once, while the game's immediate source flushes the
         * previous type's batch when a different type is asked for, so draw order can differ.
         */
        @Override public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(buffer, t.mode(), t.format()));
        }
        public void endBatch() {
            for (var e : builders.entrySet()) {
                MeshData m = e.getValue().build();
                if (m != null) host.RenderLog.mesh(e.getKey().toString(), m.vertices());
            }
            builders.clear();
        }
        public void endBatch(RenderType type) {
            BufferBuilder b = builders.remove(type);
            MeshData m = b == null ? null : b.build();
            if (m != null) host.RenderLog.mesh(type.toString(), m.vertices());
        }
    }
}
