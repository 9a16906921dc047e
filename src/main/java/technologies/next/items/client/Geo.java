package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/** Flat-mode geometry builder: accumulates coloured quads into one shared buffer within a
 *  {@code begin()/end()} scope and flushes them through {@link Draw} as a single batch.
 *  Vertex = pos(3)+colour(4). */
public final class Geo {

    /**
     * Null outside a begin()/end() scope; rect and quad, and everything built on them, silently
     * drop geometry while it is null.
     */
    private static BufferBuilder buf;

    private Geo() {}

    public static BufferBuilder begin() {
        // Replaces any builder still open from an earlier begin() without flushing it, so every
        // begin() needs its own end().
        buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        return buf;
    }

    /** Flush the accumulated geometry as one batch and reset. */
    public static void end(){
        // Blending with depth writes off lets overlapping translucent quads all show instead of
        // hiding each other; culling is off so either winding is visible.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Draw.flush(buf);
        // Clearing the builder makes later rect/quad calls outside a scope into no-ops.
        buf = null;
        // Restores depth writes and culling for whatever renders next.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /** Axis-aligned coloured rectangle at depth {@code z}. */
    public static void rect(PoseStack ms, float x0, float y0, float x1, float y1, float z,
                            int rgb, float a) {
        // Near-invisible quads are skipped, which saves four vertices each.
        if (buf == null || a <= 0.003f) return;
        Matrix4f m = ms.last().pose();
        // Only the low 24 bits are read as 0xRRGGBB; for example 0x8FD8F2 gives r = 143/255 ≈
        // 0.56.
        float r = ((rgb >> 16) & 0xFF)/255f, g = ((rgb >> 8) & 0xFF)/255f, b = (rgb & 0xFF)/255f;
        // Only an upper clamp is needed because alpha at or below 0.003 has already returned.
        a = Math.min(1f, a);
        buf.addVertex(m, x0, y0, z).setColor(r, g, b, a);
        buf.addVertex(m, x0, y1, z).setColor(r, g, b, a);
        buf.addVertex(m, x1, y1, z).setColor(r, g, b, a);
        buf.addVertex(m, x1, y0, z).setColor(r, g, b, a);
    }

    /** Single-colour quad from 4 corners (culling is off, so either winding shows). */
    public static void quad(PoseStack ms, float[] p/*x0,y0,z0,x1,y1,z1,x2,y2,z2,x3,y3,z3*/,
                            int rgb, float a) {
        if (buf == null || a <= 0.003f) return;
        Matrix4f m = ms.last().pose();
        float r = ((rgb >> 16) & 0xFF)/255f, g = ((rgb >> 8) & 0xFF)/255f, b = (rgb & 0xFF)/255f;
        a = Math.min(1f, a);
        // p must hold at least 12 floats; a shorter array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++)
            buf.addVertex(m, p[i*3], p[i*3+1], p[i*3+2]).setColor(r, g, b, a);
    }

    /** A thick line segment of width {@code w} as a quad. */
    public static void line(PoseStack ms, float x0, float y0, float x1, float y1, float z,
                            float w, int rgb, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction, and dividing by len would produce NaN corners.
        if (len < 1e-4f) return;
        // The unit perpendicular (-dy, dx) is scaled to half of w, so the quad is w wide in total.
        // For example, (0,0)-(10,0) with w=2 puts the corners at y=±1.
        float nx = -dy / len * w * 0.5f, ny = dx / len * w * 0.5f;
        quad(ms, new float[]{
                x0 + nx, y0 + ny, z, x1 + nx, y1 + ny, z,
                x1 - nx, y1 - ny, z, x0 - nx, y0 - ny, z
        }, rgb, a);
    }

    /** 3D thick segment: three quads offset along x, y and z, so it stays visible from any angle. */
    public static void line3(PoseStack ms, float x0, float y0, float z0, float x1, float y1, float z1,
                             float w, int rgb, float a) {
        // For a segment running along x, y or z, the quad offset along that same axis lies flat on
        // the line and has no area, so only two of the three quads show.
        float h = w * 0.5f;
        quad(ms, new float[]{x0 - h, y0, z0, x1 - h, y1, z1, x1 + h, y1, z1, x0 + h, y0, z0}, rgb, a);
        quad(ms, new float[]{x0, y0 - h, z0, x1, y1 - h, z1, x1, y1 + h, z1, x0, y0 + h, z0}, rgb, a);
        quad(ms, new float[]{x0, y0, z0 - h, x1, y1, z1 - h, x1, y1, z1 + h, x0, y0, z0 + h}, rgb, a);
    }

    /** Four corner brackets framing an axis-aligned box at depth {@code z}. */
    public static void corners(PoseStack ms, float x0, float y0, float x1, float y1, float z,
                               float len, float w, int rgb, float a){
        line(ms, x0,y0, x0+len,y0, z, w, rgb, a); line(ms, x0,y0, x0,y0+len, z, w, rgb, a);
        line(ms, x1,y0, x1-len,y0, z, w, rgb, a); line(ms, x1,y0, x1,y0+len, z, w, rgb, a);
        line(ms, x0,y1, x0+len,y1, z, w, rgb, a); line(ms, x0,y1, x0,y1-len, z, w, rgb, a);
        line(ms, x1,y1, x1-len,y1, z, w, rgb, a); line(ms, x1,y1, x1,y1-len, z, w, rgb, a);
    }

    /** 3D wireframe cube of half-extent {@code h} at {@code (cx,cy,cz)}. */
    public static void cube(PoseStack ms, float cx, float cy, float cz, float h, float w,
                            int rgb, float a){
        // Each of the four (u,v) sign pairs picks one edge per axis, giving 12 edges drawn as 36
        // quads.
        float[] s = {-h, h};
        for (float u : s) for (float v : s) {
            line3(ms, cx - h, cy + u, cz + v, cx + h, cy + u, cz + v, w, rgb, a); // x
            line3(ms, cx + u, cy - h, cz + v, cx + u, cy + h, cz + v, w, rgb, a); // y
            line3(ms, cx + u, cy + v, cz - h, cx + u, cy + v, cz + h, w, rgb, a); // z
        }
    }

    /** Thick arc (annulus segment) as quads, for gauges. {@code from}/{@code to} in degrees with
     *  0° = up, increasing clockwise; one quad per ~6°, at least two. */
    public static void arc(PoseStack ms, float cx, float cy, float z, float r, float w,
                           float from, float to, int rgb, float a) {
        // Segment count is truncated, with a minimum of 2. A 90° sweep gives 15 quads and a 10°
        // sweep gives 2; if to < from the arc runs the other way.
        int n = Math.max(2, (int) (Math.abs(to - from) / 6f));
        float r0 = r - w * 0.5f, r1 = r + w * 0.5f;
        for (int i = 0; i < n; i++) {
            double t0 = Math.toRadians(from + (to - from) * i / n);
            double t1 = Math.toRadians(from + (to - from) * (i + 1) / n);
            // Using x = sin and y = -cos maps 0° to offset (0,-r) and 90° to (r,0).
            float s0 = (float) Math.sin(t0), c0 = (float) -Math.cos(t0);
            float s1 = (float) Math.sin(t1), c1 = (float) -Math.cos(t1);
            quad(ms, new float[]{
                    cx + s0 * r0, cy + c0 * r0, z,  cx + s0 * r1, cy + c0 * r1, z,
                    cx + s1 * r1, cy + c1 * r1, z,  cx + s1 * r0, cy + c1 * r0, z
            }, rgb, a);
        }
    }
}
