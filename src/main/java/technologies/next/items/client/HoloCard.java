package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

/** Shared holo-card drawing, client-only: card metrics, per-tier light assembly
 *  ({@link #BRIGHT}/{@link #RIM}/{@link #SCALE}), the cached card frame mesh and the
 *  two-faced card text. */
public final class HoloCard {

    private HoloCard() {}

    // ─────────────────────────── INK ramp (dim(rgb, BRIGHT[t])) ───────────────────────────
    public static final int INK  = 0xEEF7FC, INK2 = 0xB9CFDB, INK3 = 0x7F97A5,
            CYAN = 0x8FD8F2, RED = 0xE0392E;

    // ─────────────────────────── the 3-light ASSEMBLY ───────────────────────────
    /** Per-tier (key / fill / counter) text brightness, rim alpha and content scale. */
    public static final float[] BRIGHT = {1.00f, 0.94f, 0.86f};
    public static final float[] RIM    = {1.00f, 0.80f, 0.60f};
    /**
     * BRIGHT, RIM, SCALE, Z and REG are all indexed by tier, so tier must be 0, 1 or 2.
     */
    public static final float[] SCALE  = {1.00f, 0.92f, 0.84f};
    /** Per-tier world Z offset — key nearer, counter deeper. */
    public static final float[] Z      = {1.4f, 0.0f, -1.4f};

    /** Enters card space: scales by {@code unit} with x and y flipped. */
    public static void enter(PoseStack ms, float unit) {
        // Negating both x and y is a 180° turn about z rather than a mirror, since the scale
        // determinant stays positive.
        ms.scale(-unit, -unit, unit);
    }
    /** Per-tier registration alpha fed to the card mesh. */
    public static final float[] REG    = {0.32f, 0.28f, 0.24f};
    // Rim light gradient stops along the diagonal: position, alpha and colour per stop.
    private static final float[] RIM_T = {0.00f, 0.26f, 0.52f, 0.76f, 1.00f};
    /**
     * RIM_T, RIM_A and RIM_C must be the same length, because rim() reads index st+1 from all
     * three.
     */
    private static final float[] RIM_A = {0.72f, 0.20f, 0.26f, 0.12f, 0.55f};
    private static final int[] RIM_C = {
            0xE2F4FC,
            0xE2F4FC,
            0x8FD8F2,
            0xE2F4FC,
            0xE2F4FC
    };
    /** Segments per body edge for the directional rim lights; each segment samples the gradient at
     *  its midpoint. */
    private static final int RIM_SEG = 7;
    // ─────────────────────────── scale-1 metrics (px) ───────────────────────────
    /** body inset from the face's edges */
    public static final float PAD = 8f;
    /** header height above the datum line */
    public static final float HEAD_H = 19f;
    /** gutter between the title and the kicker */
    public static final float GAP = 9f;
    private static final float BAR_W = 1.1f, NOTCH = 6f, REG_ARM = 11f, REG_OUT = 3f;
    /** registration mark stroke half-width */
    private static final float REG_W = 0.9f;
    private static final float REG_DEPTH = 9f;
    /** default + wide datum scale (surfaces supply their own {@link Spec#ds}) */
    public static final float DATUM_S = 2f, DATUM_WIDE = 1.45f;
    private static final float KICK_S = 0.72f, UNIT_S = 0.8f, SUB_S = 0.8f;
    /**
     * Alpha factor applied to the mirrored back text face.
     */
    private static final float BACK = 0.8f;

    /** Card thickness; the edge posts span ±THICK in z. */
    private static final float THICK = 2.4f;

    // ─────────────────────────── per-card data ───────────────────────────
    /** ONE card, fully described: {@code kicker} is the small right-flush cap next to the title;
     *  {@code datum} renders at {@code ds} px-scale + {@code unit} tucked right after its width;
     *  {@code sub} is the small quiet line; {@code alert} flips the head INK to {@link #RED}. */
    public record Spec(String kicker, String title, String datum, String unit, String sub,
                       boolean alert, float ds) {
        /** default datum scale */
        public static Spec of(String kicker, String title, String datum, String unit, String sub) {
            return new Spec(kicker, title, datum, unit, sub, false, DATUM_S);
        }
        /** wide datum scale, no unit */
        public static Spec wide(String kicker, String title, String datum, String sub) {
            return new Spec(kicker, title, datum, "", sub, false, DATUM_WIDE);
        }
        /** alert card: empty kicker, head in RED */
        public static Spec alert(String title, String datum, String unit, String sub) {
            // An empty kicker makes line() skip it entirely.
            return new Spec("", title, datum, unit, sub, true, DATUM_S);
        }
    }

    // ─────────────────────────── measurement ───────────────────────────
    /** Content-fit scale-1 face width: widest of title + gutter + kicker, datum + unit, and sub,
     *  at least {@code min}, plus padding on both sides. */
    public static float width(Font tr, Spec[] cards, float min) {
        float w = min;
        for (Spec c : cards) {
            // These terms must track face() layout: title, then GAP, then the kicker at KICK_S.
            // For example, a 40 px title with a 20 px kicker gives 40 + 9 + 14.4 = 63.4.
            w = Math.max(w, tr.width(c.title()) + GAP + tr.width(c.kicker()) * KICK_S);
            // Datum at its own scale, then the same 4 px gap face() uses, then the unit at UNIT_S.
            w = Math.max(w, tr.width(c.datum()) * c.ds() + 4f + tr.width(c.unit()) * UNIT_S);
            w = Math.max(w, tr.width(c.sub()) * SUB_S);
        }
        // The result is always at least min + 16.
        return w + PAD * 2f;
    }

    /** Scale-1 face height. */
    public static float height() { return 64.2f; }

    // ─────────────────────────── the card ───────────────────────────
    /** Draws the card text twice: a front face at +z and a mirrored, dimmer back face at -z. */
    public static void text(PoseStack ms, MultiBufferSource vcp, Font tr, Spec c,
                            float cw, float ch, int tier, float a) {
        // Text sits at ±2.6, just outside the ±THICK (2.4) span of the edge posts.
        face(ms, vcp, tr, c, cw, ch, tier, a, 2.6000001f, false);
        face(ms, vcp, tr, c, cw, ch, tier, a * BACK, -2.6000001f, true);
    }

    private static void face(PoseStack ms, MultiBufferSource vcp, Font tr, Spec c,
                             float cw, float ch, int tier, float a, float z, boolean mirror) {
        float bright = BRIGHT[tier];
        float x0 = -cw * 0.5f, x1 = cw * 0.5f, y0 = -ch * 0.5f;
        float tx = x0 + PAD, hy = y0 + PAD, dy = y0 + HEAD_H + 6f;
        float dw = tr.width(c.datum()) * c.ds();
        // An alert colours both the title and the datum.
        int head = c.alert() ? RED : INK;
        line(tr, vcp, ms, c.title(), tx, hy, 1f, z, mirror, argb(dim(head, bright), a));
        // The kicker is right-aligned so its scaled right edge lands on x1 - PAD.
        line(tr, vcp, ms, c.kicker(), x1 - PAD - tr.width(c.kicker()) * KICK_S, hy + 2.6f, KICK_S, z, mirror, argb(dim(INK3, bright), a * 0.92f));
        line(tr, vcp, ms, c.datum(), tx, dy, c.ds(), z, mirror, argb(dim(head, bright), a));
        // Unit and datum share a bottom edge on the 9 px glyph height. With ds = 2 the offset is
        // 18 - 7.2 = 10.8.
        line(tr, vcp, ms, c.unit(), tx + dw + 4f, dy + 9 * c.ds() - 9 * UNIT_S, UNIT_S, z, mirror, argb(dim(INK3, bright), a * 0.90f));
        // The sub line starts 6 px below the bottom of the datum.
        line(tr, vcp, ms, c.sub(), tx, dy + 9 * c.ds() + 6f, SUB_S, z, mirror, argb(dim(INK2, bright), a * 0.88f));
    }

    /** Draws the cached card mesh (faces, then edges) as one triangle batch. */
    public static void frame(PoseStack ms, MultiBufferSource vcp, Spec c, float cw, float ch,
                             int tier, float a) {
        // A near-zero alpha skips the draw and all render-state changes.
        if (a <= 0.004f) return;
        HoloPanelMesh.Mesh mesh = cached(cw, ch, RIM[tier], REG[tier], c.alert());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        org.joml.Matrix4f m = ms.last().pose();
        // TRIANGLES mode, because emit() writes each triangle as two complete triangles.
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR);
        emit(b, m, mesh.faces(), a);
        emit(b, m, mesh.edges(), a);
        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    private static void emit(BufferBuilder b, org.joml.Matrix4f m,
                             List<HoloPanelMesh.Triangle> tris, float opacity) {
        for (HoloPanelMesh.Triangle t : tris) {
            // Only vertex a's colour is read, so every triangle is drawn flat in that colour.
            int col = t.a().color();
            float r = ((col >>> 16) & 0xFF) / 255f, g = ((col >>> 8) & 0xFF) / 255f;
            // The mesh's own alpha byte is scaled by opacity, which is clamped to [0,1].
            float bl = (col & 0xFF) / 255f, al = ((col >>> 24) & 0xFF) / 255f
                    * Mth.clamp(opacity, 0f, 1f);
            b.addVertex(m, t.a().x(), t.a().y(), t.a().z()).setColor(r, g, bl, al);
            b.addVertex(m, t.b().x(), t.b().y(), t.b().z()).setColor(r, g, bl, al);
            b.addVertex(m, t.c().x(), t.c().y(), t.c().z()).setColor(r, g, bl, al);
            // The reversed copy makes each triangle two-sided regardless of cull state, at the
            // cost of doubling the vertices.
            b.addVertex(m, t.c().x(), t.c().y(), t.c().z()).setColor(r, g, bl, al);
            b.addVertex(m, t.b().x(), t.b().y(), t.b().z()).setColor(r, g, bl, al);
            b.addVertex(m, t.a().x(), t.a().y(), t.a().z()).setColor(r, g, bl, al);
        }
    }

    /**
     * Integer fields keep float jitter in size or alpha from creating new cache entries.
     */
    private record CardKey(int cw, int ch, int rim, int reg, boolean alert) {}
    /**
     * With access order set to true the map iterates least-recently-used first, so eviction drops
     * the coldest mesh.
     */
    private static final Map<CardKey, HoloPanelMesh.Mesh> MESHES =
            new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<CardKey, HoloPanelMesh.Mesh> e) {
            // Caps the cache at 16 meshes.
            return size() > 16;
        }
    };

    private static HoloPanelMesh.Mesh cached(float cw, float ch, float rimA, float regA, boolean alert) {
        // Sizes are bucketed to 0.25 px and alphas to 0.01; for example cw 100.1 and 100.2 map to
        // 400 and 401. A hit reuses the mesh built from the first caller's exact values.
        CardKey k = new CardKey(Math.round(cw * 4f), Math.round(ch * 4f),
                Math.round(rimA * 100f), Math.round(regA * 100f), alert);
        return MESHES.computeIfAbsent(k, kk -> HoloCardMesh.build(
                cw, ch, rimA, regA, alert, INK, CYAN, RED));
    }

    /** A cross-shaped post at {@code (x,y)} spanning the card thickness, fading toward the back. */
    private static void post(VertexConsumer vc, org.joml.Matrix4f m, float x, float y,
                             float r, float g, float b, float a) {
        float w = REG_W;
        // The post is two crossing quads: the front at +THICK at full alpha, the back at -THICK at
        // half alpha.
        vc.addVertex(m, x - w, y, THICK).setColor(r, g, b, a);
        vc.addVertex(m, x + w, y, THICK).setColor(r, g, b, a);
        vc.addVertex(m, x + w, y, -THICK).setColor(r, g, b, a * 0.50f);
        vc.addVertex(m, x - w, y, -THICK).setColor(r, g, b, a * 0.50f);
        vc.addVertex(m, x, y - w, THICK).setColor(r, g, b, a);
        vc.addVertex(m, x, y + w, THICK).setColor(r, g, b, a);
        vc.addVertex(m, x, y + w, -THICK).setColor(r, g, b, a * 0.50f);
        vc.addVertex(m, x, y - w, -THICK).setColor(r, g, b, a * 0.50f);
    }
    private static void line(Font tr, MultiBufferSource vcp, PoseStack ms, String s,
                             float x, float y, float sc, float z, boolean mirror, int col) {
        // Empty strings return before touching the pose stack.
        if (s.isEmpty()) return;
        ms.pushPose();
        ms.translate(-x, y, z);
        // Combined with enter(), x scales by +unit·sc and y by -unit·sc, so the font's downward y
        // runs downward in the world.
        ms.scale(-sc, sc, sc);
        // Flipping z alone reverses the glyph winding so the back copy faces -z.
        if (mirror) ms.scale(1f, 1f, -1f);
        // 0xF000F0 is the packed full-brightness light value, so text ignores world lighting.
        tr.drawInBatch(s, 0f, 0f, col, false,
                ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        ms.popPose();
    }
    /** Rim light around the rectangle: each edge segment takes its colour and alpha from the
     *  gradient stops by its position projected onto a fixed diagonal. */
    private static void rim(VertexConsumer vc, org.joml.Matrix4f m, float x0, float y0,
                            float x1, float y1, float z, float a) {
        // Unit vector of (1, 1.88): 1/√4.534 ≈ 0.469, and 1.88 × 0.469 ≈ 0.883.
        float ax = 0.469f, ay = 0.883f; // normalize(1, 1.88)
        float lo = x0 * ax + y0 * ay;
        // Guards against division by zero for a degenerate rectangle. t is 0 at the (x0,y0) corner
        // and 1 at (x1,y1).
        float sp = Math.max(0.0001f, x1 * ax + y1 * ay - lo);
        float[][] side = {
                {x0, y0, x1, y0}, // top
                {x1, y0, x1, y1}, // right
                {x1, y1, x0, y1}, // bottom
                {x0, y1, x0, y0}  // left
        };
        for (float[] e : side) {
            for (int k = 0; k < RIM_SEG; k++) {
                float f0 = k / (float) RIM_SEG, f1 = (k + 1) / (float) RIM_SEG;
                float px = e[0] + (e[2] - e[0]) * f0;
                float py = e[1] + (e[3] - e[1]) * f0;
                float qx = e[0] + (e[2] - e[0]) * f1;
                float qy = e[1] + (e[3] - e[1]) * f1;
                // Each segment is coloured by the gradient position of its midpoint.
                float t = ((px + qx) * 0.5f * ax + (py + qy) * 0.5f * ay - lo) / sp;
                // st stops at length-2 so that st+1 is always a valid stop.
                int st = 0;
                while (st < RIM_T.length - 2 && t > RIM_T[st + 1]) st++;
                // Clamping u keeps any t outside [0,1] on the nearest end stop's values.
                float u = Mth.clamp((t - RIM_T[st]) / Math.max(0.0001f,
                        RIM_T[st + 1] - RIM_T[st]), 0f, 1f);
                int ca = RIM_C[st], cb = RIM_C[st + 1];
                flat(vc, m, px, py, qx, qy, 0.42f, z,
                        Mth.lerp(u, cf(ca, 0), cf(cb, 0)),
                        Mth.lerp(u, cf(ca, 1), cf(cb, 1)),
                        Mth.lerp(u, cf(ca, 2), cf(cb, 2)),
                        a * Mth.lerp(u, RIM_A[st], RIM_A[st + 1]));
            }
        }
    }
    /** Faint cyan L-bracket at {@code (x,y)}: one arm along x (direction by the sign of
     *  {@code arm}), the other along +y. */
    private static void notch(VertexConsumer vc, org.joml.Matrix4f m, float x, float y,
                              float arm, float z, float a) {
        float r = cf(CYAN,0), g = cf(CYAN,1), b = cf(CYAN,2);
        flat(vc, m, x, y, x + arm, y, 0.42f, z, r, g, b, a * 0.42f);
        // The second arm always runs toward +y, whatever the sign of arm.
        flat(vc, m, x, y, x, y + Math.abs(arm), 0.42f, z, r, g, b, a * 0.42f);
    }

    /** Cyan registration crosses at two opposite corners of a {@code w}×{@code h} card. */
    private static void regMark(VertexConsumer vc, org.joml.Matrix4f m, float w, float h,
                                float z, float a) {
        float r = cf(CYAN, 0), g = cf(CYAN, 1), b = cf(CYAN, 2);
        float x0 = -w * 0.5f, x1 = w * 0.5f, y0 = -h * 0.5f, y1 = h * 0.5f;
        // Crosses sit at corners (x1,y0) and (x0,y1), with arms reaching REG_ARM inward and
        // REG_OUT past the edge.
        flat(vc, m, x1 - REG_ARM, y0, x1 + REG_OUT, y0, REG_W, z, r, g, b, a);
        flat(vc, m, x1, y0 - REG_OUT, x1, y0 + REG_ARM, REG_W, z, r, g, b, a);
        flat(vc, m, x0 - REG_OUT, y1, x0 + REG_ARM, y1, REG_W, z, r, g, b, a);
        flat(vc, m, x0, y1 - REG_ARM, x0, y1 + REG_OUT, REG_W, z, r, g, b, a);
    }

    /** The card PLATE: a dark vertical gradient quad, emitted in both windings so it shows from
     *  either side. */
    private static void plate(MultiBufferSource vcp, org.joml.Matrix4f m, float w, float h,
                              float z, int tint, float a) {
        VertexConsumer vc = vcp.getBuffer(HoloLayers.CARD);
        float r = cf(tint, 0), g = cf(tint, 1), b = cf(tint, 2);
        float x0 = -w * 0.5f, x1 = w * 0.5f, y0 = -h * 0.5f, y1 = h * 0.5f;
        // The y0 edge has a stronger red bias and full alpha; the y1 edge is darker at 60% alpha.
        vc.addVertex(m, x0, y0, z).setColor(r * 0.30f, g * 0.22f, b * 0.22f, a);
        vc.addVertex(m, x1, y0, z).setColor(r * 0.30f, g * 0.22f, b * 0.22f, a);
        vc.addVertex(m, x1, y1, z).setColor(r * 0.18f, g * 0.14f, b * 0.14f, a * 0.60f);
        vc.addVertex(m, x0, y1, z).setColor(r * 0.18f, g * 0.14f, b * 0.14f, a * 0.60f);
        // The same four corners in reverse order so the plate shows from both sides.
        vc.addVertex(m, x0, y1, z).setColor(r * 0.18f, g * 0.14f, b * 0.14f, a * 0.60f);
        vc.addVertex(m, x1, y1, z).setColor(r * 0.18f, g * 0.14f, b * 0.14f, a * 0.60f);
        vc.addVertex(m, x1, y0, z).setColor(r * 0.30f, g * 0.22f, b * 0.22f, a);
        vc.addVertex(m, x0, y0, z).setColor(r * 0.30f, g * 0.22f, b * 0.22f, a);
    }

    /** Two-sided flat strip of half-width {@code w} along the segment (x0,y0)-(x1,y1) at depth {@code z}. */
    private static void flat(VertexConsumer vc, org.joml.Matrix4f m, float x0, float y0, float x1, float y1,
                             float w, float z, float r, float g, float b, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-6f) return;
        // Here w is a half-width, so the strip is 2w wide, unlike Geo.line where w is the full
        // width.
        float nx = -dy / len * w, ny = dx / len * w;
        vc.addVertex(m, x0 - nx, y0 - ny, z).setColor(r, g, b, a);
        vc.addVertex(m, x1 - nx, y1 - ny, z).setColor(r, g, b, a);
        vc.addVertex(m, x1 + nx, y1 + ny, z).setColor(r, g, b, a);
        vc.addVertex(m, x0 + nx, y0 + ny, z).setColor(r, g, b, a);
        vc.addVertex(m, x0 + nx, y0 + ny, z).setColor(r, g, b, a);
        vc.addVertex(m, x1 + nx, y1 + ny, z).setColor(r, g, b, a);
        vc.addVertex(m, x1 - nx, y1 - ny, z).setColor(r, g, b, a);
        vc.addVertex(m, x0 - nx, y0 - ny, z).setColor(r, g, b, a);
    }

    public static int dim(int rgb, float k) {
        // For k in [0,1] each channel stays in 0..255 and is truncated. For example, 0xEE × 0.86 =
        // 204.68 becomes 204.
        int r = (int) (((rgb >>> 16) & 0xFF) * k), g = (int) (((rgb >>> 8) & 0xFF) * k), b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }
    /**
     * i = 0, 1, 2 selects red, green or blue.
     */
    public static float cf(int rgb, int i) { return ((rgb >>> (16 - i * 8)) & 0xFF) / 255f; }
    /** Packs colour and alpha; alpha is clamped to [16, 255]. */
    public static int argb(int rgb, float a) { return ((int) Mth.clamp(a * 255f, 16f, 255f) << 24) | (rgb & 0xFFFFFF); }

    /** Eased reveal amount in [0,1]: zero until {@code pwr} passes 0.52 plus 0.045 per
     *  {@code tapLag} step, then an ease-out cubic climb to 1 over the next 0.30. */
    public static float bloom(float pwr, int tapLag) {
        // With tapLag 0, pwr 0.67 gives q = 0.5, and the eased result is 1 - 0.125 = 0.875.
        float q = Mth.clamp((pwr - 0.52f - tapLag * 0.045f) / 0.30f, 0f, 1f);
        return 1f - (1f - q) * (1f - q) * (1f - q);
    }
}
