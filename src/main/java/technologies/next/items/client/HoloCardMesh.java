/*
 * Builds a line mesh for a card of size cw × ch centred on the origin. The same marks are drawn
 * twice: the front face at z = +THICK, and the back face at z = -THICK with every alpha scaled by
 * BACK. The rim is split into short segments, each coloured by where its midpoint falls along a
 * diagonal gradient. Two short posts are added after both faces, at corners (x1, y0) and (x0, y1).
 */
package technologies.next.items.client;

/**
 * Line mesh for a holo card frame: gradient rim, corner notch, registration marks and
 * header rule on both faces, plus posts joining the faces at two corners.
 */
public final class HoloCardMesh {
    private HoloCardMesh() {}

    /**
     * Gradient stops: RIM_T holds ascending positions in [0, 1], and RIM_A and RIM_C hold the
     * alpha and RGB at each position, so all three arrays must have the same length.
     */
    private static final float[] RIM_T = {0f, 0.26f, 0.52f, 0.76f, 1f};
    private static final float[] RIM_A = {0.72f, 0.20f, 0.26f, 0.12f, 0.55f};
    private static final int[] RIM_C = {0xE2F4FC, 0xE2F4FC, 0x8FD8F2, 0xE2F4FC, 0xE2F4FC};
    /**
     * Each rim side is cut into this many segments; one colour and alpha is used per segment,
     * taken at its midpoint.
     */
    private static final int RIM_SEG = 7;
    private static final float PAD = 8f, HEAD_H = 19f, BAR_W = 1.1f, NOTCH = 6f;
    private static final float REG_ARM = 11f, REG_OUT = 3f, REG_W = 0.9f;
    private static final float THICK = 2.4f, BACK = 0.8f;

    /**
     * rimA scales the rim and corner notch, regA scales the registration marks and posts, and
     * alert adds a translucent red plate behind each face.
     */
    public static HoloPanelMesh.Mesh build(float cw, float ch, float rimA, float regA,
            boolean alert, int ink, int cyan, int red) {
        var style = new OmegaMesh.Style(0f, 0f, 0f, 1, 4, 0f, false, false, "");
        var b = new OmegaMesh.Builder(style);
        // For example, cw = 100 gives x0 = -50 and x1 = 50.
        float x0 = -cw * 0.5f, x1 = cw * 0.5f, y0 = -ch * 0.5f, y1 = ch * 0.5f;
        float hy = y0 + PAD;
        for (int face = 0; face < 2; face++) {
            float z = face == 0 ? THICK : -THICK, fa = face == 0 ? 1f : BACK;
            if (alert) plate(b, x0, y0, x1, y1, z, red, 0.20f * fa);
            rim(b, x0, y0, x1, y1, z, fa * rimA);
            b.line(x1, y0, x1 - NOTCH, y0, z, 0.42f, cyan, fa * rimA * 0.42f);
            b.line(x1, y0, x1, y0 + NOTCH, z, 0.42f, cyan, fa * rimA * 0.42f);
            // Each registration cross sits on a corner, with arms running REG_ARM inward and
            // REG_OUT past the edge.
            b.line(x1 - REG_ARM, y0, x1 + REG_OUT, y0, z, REG_W, cyan, fa * regA);
            b.line(x1, y0 - REG_OUT, x1, y0 + REG_ARM, z, REG_W, cyan, fa * regA);
            b.line(x0 - REG_OUT, y1, x0 + REG_ARM, y1, z, REG_W, cyan, fa * regA);
            b.line(x0, y1 - REG_ARM, x0, y1 + REG_OUT, z, REG_W, cyan, fa * regA);
            b.line(x1, hy + 0.6f, x1, hy + 8.4f, z, BAR_W, cyan, fa * 0.90f);
            b.line(x0, y0 + HEAD_H, x1, y0 + HEAD_H, z, 0.35f, ink, fa * 0.13f);
        }
        post(b, x1, y0, cyan, regA);
        post(b, x0, y1, cyan, regA);
        return b.build();
    }

    private static void plate(OmegaMesh.Builder b, float x0, float y0, float x1, float y1,
            float z, int tint, float alpha) {
        // Fills the rectangle with 10 horizontal lines, each 1.08× its band height, so
        // neighbouring bands overlap and leave no gap; a 60-tall plate gives bands 6 tall, drawn
        // 6.48 wide.
        int bands = 10;
        for (int i = 0; i < bands; i++) {
            float ya = y0 + (y1 - y0) * i / bands, yb = y0 + (y1 - y0) * (i + 1) / bands;
            b.line(x0, (ya + yb) * 0.5f, x1, (ya + yb) * 0.5f, z, (yb - ya) * 1.08f, tint, alpha);
        }
    }

    private static void rim(OmegaMesh.Builder b, float x0, float y0, float x1, float y1,
            float z, float alpha) {
        // The gradient axis is close to unit length; projecting (x0, y0) and (x1, y1) onto it
        // gives t = 0 and t = 1. The Math.max keeps the span positive for a zero-size card.
        float ax = 0.469f, ay = 0.883f;
        float lo = x0 * ax + y0 * ay, sp = Math.max(1e-4f, x1 * ax + y1 * ay - lo);
        float[][] side = {{x0, y0, x1, y0}, {x1, y0, x1, y1}, {x1, y1, x0, y1}, {x0, y1, x0, y0}};
        for (float[] e : side) for (int i = 0; i < RIM_SEG; i++) {
            float f0 = i / (float) RIM_SEG, f1 = (i + 1) / (float) RIM_SEG;
            float px = e[0] + (e[2] - e[0]) * f0, py = e[1] + (e[3] - e[1]) * f0;
            float qx = e[0] + (e[2] - e[0]) * f1, qy = e[1] + (e[3] - e[1]) * f1;
            float t = ((px + qx) * 0.5f * ax + (py + qy) * 0.5f * ay - lo) / sp;
            // Finds the stop pair around t, stopping at length - 2 so st + 1 stays valid. For t =
            // 0.6, st moves to 1 and then 2, and stops because 0.6 ≤ 0.76; u is then (0.6 - 0.52)
            // / 0.24 ≈ 0.33.
            int st = 0;
            while (st < RIM_T.length - 2 && t > RIM_T[st + 1]) st++;
            float u = clamp((t - RIM_T[st]) / Math.max(1e-4f, RIM_T[st + 1] - RIM_T[st]));
            int col = lerpColor(RIM_C[st], RIM_C[st + 1], u);
            b.line(px, py, qx, qy, z, 0.42f, col, alpha * (RIM_A[st] + (RIM_A[st + 1] - RIM_A[st]) * u));
        }
    }

    /**
     * Sets the builder origin to the corner for two short vertical lines at ±THICK, the back one
     * at half alpha, then sets the origin back to (0, 0) before returning.
     */
    private static void post(OmegaMesh.Builder b, float x, float y, int c, float alpha) {
        b.origin(x, y);
        b.line(0f, -0.9f, 0f, 0.9f, THICK, 0.9f, c, alpha);
        b.line(0f, -0.9f, 0f, 0.9f, -THICK, 0.9f, c, alpha * 0.5f);
        b.origin(0f, 0f);
    }

    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    /**
     * Interpolates each 8-bit channel of a 0xRRGGBB value and rounds it; any top byte is dropped.
     * Halfway from 0 to 0xFF gives 127.5, which rounds to 128.
     */
    private static int lerpColor(int from, int to, float t) {
        int r = Math.round(((from >>> 16) & 0xFF) + (((to >>> 16) & 0xFF) - ((from >>> 16) & 0xFF)) * t);
        int g = Math.round(((from >>> 8) & 0xFF) + (((to >>> 8) & 0xFF) - ((from >>> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }
}
