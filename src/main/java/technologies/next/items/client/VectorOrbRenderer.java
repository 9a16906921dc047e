/*
 * Renders a block entity as a translucent hologram: a slowly spinning sphere of surface points
 * joined by edges, two counter-rotating segmented rings, and a light beam rising from the
 * pedestal. render sets the shared colour, culls by player distance, then draws four quad batches
 * in order: beam, sphere (points and edges), flat ring, tilted ring. Each batch is begun on the
 * Tesselator, filled by one of the static builders and passed to Draw.flush before the next
 * begins. The point layout is computed once, and each block's edge list is cached and rebuilt from
 * a hash of its position.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

import technologies.next.items.HoloOpts;
import technologies.next.items.VectorOrbBlockEntity;

/**
 * Vector Orb: a sphere of Fibonacci-distributed nodes joined by a per-block deterministic weave
 * of near-neighbour edges, wrapped by two segmented rings with a travelling flash, floating above
 * a luminous beam out of the pedestal. The orb centre sits at y=1.425.
 * <p>
 * Drawn as direct Tesselator quads, gated behind a player-distance cull.
 * <p>
 * The colour is amber by default; a synced tint index above zero picks the palette RGB from
 * HoloOpts instead. Every colour in the pipeline derives from that one value.
 */
public class VectorOrbRenderer implements BlockEntityRenderer<VectorOrbBlockEntity> {

    private static final float AR0 = 0xE8 / 255f, AG0 = 0xA3 / 255f, AB0 = 0x3D / 255f; // amber
    /**
     * Shared by every orb and read by all builders, so render must assign them before drawing
     * anything; each call overwrites the previous orb's tint.
     */
    private static float AR = AR0, AG = AG0, AB = AB0;

    private static final float PEDESTAL_TOP = 0.125f;
    private static final float ORB_LIFT = 1.300f;
    private static final float ORB_Y = PEDESTAL_TOP + ORB_LIFT; // 1.425
    private static final float R = 0.425f;
    private static final int N_PTS = 200;
    private static final float PT_S = 0.0134f;
    private static final int N_LINES = 60;
    private static final float NEAR2 = 0.42f * 0.42f;
    private static final float LW = 0.0043f;       // line half-width
    private static final float RING_A = 0.510f;
    private static final float HH_A = 0.019f;
    private static final int SEG_A = 40;
    private static final float RING_B = 0.571f;    // tilted ring
    private static final float HH_B = 0.015f;
    private static final int SEG_B = 48;
    private static final float TILT_B = 16f;
    private static final float SPIN_CORE = 0.220f, SPIN_A = 0.900f, SPIN_B = 0.650f;
    private static final float FLASH_PERIOD = 10f;
    private static final double TALK_DIST = 3.0, TALK_EDGE = 0.5;
    private static final float BEAM_R0 = 0.055f, BEAM_R1 = 0.200f; // flares toward the top

    /**
     * Compared against squared block distance, so the cull threshold is 48 * 48 = 2304.
     */
    private static final int RANGE = 48; // render distance 3*16

    private static final float[] PTS = fib();
    /**
     * Edge lists keyed by block position; the contents depend only on the position, so losing an
     * entry costs only a rebuild.
     */
    private static final Map<BlockPos, int[]> NET = new HashMap<>();
    private static final int NET_CAP = 64;

    @Override
    public void render(VectorOrbBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        int tintIdx = be.tint();
        if (tintIdx > 0) {
            // Tint indices are 1-based here: index 1 reads M_RGB[0]. For 0xE8A33D the red byte is
            // 232, giving 232/255 ≈ 0.91.
            int rgb = HoloOpts.M_RGB[tintIdx - 1];
            AR = ((rgb >> 16) & 0xff) / 255f;
            AG = ((rgb >> 8) & 0xff) / 255f;
            AB = (rgb & 0xff) / 255f;
        } else {
            AR = AR0; AG = AG0; AB = AB0;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        BlockPos pos = be.getBlockPos();
        if (mc.player.blockPosition().distSqr(pos) > RANGE * RANGE) return;

        float clock = mc.player.tickCount + tickDelta;
        double dist = Math.sqrt(mc.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + ORB_Y, pos.getZ() + 0.5));
        // Proximity factor. At a distance of 3 or more it is 0, at 2.75 it is 0.5, and at 2.5 or
        // less it is 1. It scales every pulse and ripple below.
        float talk = (float) Mth.clamp((TALK_DIST - dist) / TALK_EDGE, 0, 1);
        int[] net = net(pos);
        long pseed = mix(pos.asLong());

        ms.pushPose();
        ms.translate(0.5, ORB_Y, 0.5); // orb centre

        // Depth writes are off so overlapping translucent quads do not hide one another. Culling
        // is off so single-sided quads show from both sides. All of this is restored at the end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        var tess = Tesselator.getInstance();

        BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();
        beam(bb, m, clock, talk);
        Draw.flush(bb);

        ms.pushPose();
        // Only the sphere rotates at this rate. The pose is popped before the rings so they carry
        // their own spins instead.
        ms.mulPose(Axis.YP.rotationDegrees(clock * SPIN_CORE));
        bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        m = ms.last().pose();
        shell(bb, m);
        lines(bb, m, net, talk, clock);
        Draw.flush(bb);
        ms.popPose();

        long slot = (long) Math.floor(clock / FLASH_PERIOD);
        // One segment flashes per 10-tick slot, chosen across both rings: ids 0 to 39 belong to
        // ring A and 40 to 87 to ring B. Hashing the slot with the block seed makes neighbouring
        // orbs flash at different places.
        int flashIdx = Math.floorMod(mix(pseed ^ mix(slot)), SEG_A + SEG_B);
        // Fades from 1 to near 0 within each slot. For example, at clock 25 the slot is 2 and
        // flashK = 1 - (25 - 20) / 10 = 0.5.
        float flashK = 1f - (clock - slot * FLASH_PERIOD) / FLASH_PERIOD;
        // Scales the ring radii by at most ±5% at full proximity, because the sine weights sum to
        // 1.
        float pulse = 1f + talk * 0.05f * (0.7f * Mth.sin(clock * 0.45f) + 0.3f * Mth.sin(clock * 1.13f));

        bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        m = ms.last().pose();
        ring(bb, m, RING_A * pulse, HH_A, SEG_A, clock * SPIN_A, pseed, 0, flashIdx, flashK, talk, clock);
        Draw.flush(bb);

        ms.pushPose();
        ms.mulPose(Axis.XP.rotationDegrees(TILT_B));
        bb = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        m = ms.last().pose();
        // Passing SEG_A as the base offsets ring B's segment ids past ring A's, so flashIdx
        // selects exactly one segment overall. The negated clock makes this ring spin the opposite
        // way.
        ring(bb, m, RING_B * pulse, HH_B, SEG_B, -clock * SPIN_B, pseed, SEG_A, flashIdx, flashK, talk, clock);
        Draw.flush(bb);
        ms.popPose();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        ms.popPose();
    }

    private static void beam(BufferBuilder bb, Matrix4f m, float clock, float talk) {
        // A soft column of light from the pedestal up to just below the orb, widening toward the
        // top, with four thin ribs rotating around it and two crossed fins along its axis.
        // Everything brightens a little while a player is close.
        final int SEGS = 24;
        // Relative to the orb centre: y0 lands on the pedestal top (1.425 - 1.3 = 0.125) and y1 at
        // 0.9915, just under the sphere's bottom at 1.0.
        final float y1 = -0.4335f, y0 = -ORB_LIFT;
        float k = 1f + 0.18f * talk;
        float step = 360f / SEGS;
        for (int i = 0; i < SEGS; i++) {
            // Twenty-four 15° slices close the wall. Alpha fades from 0.06 at the bottom to 0.014
            // at the top, multiplied by up to 1.18 when a player is close.
            skin(bb, m, i * step, (i + 1) * step, y0, y1, 0.06f * k, 0.014f * k);
        }
        float rib = clock * 0.5f;
        for (int i = 0; i < 4; i++) {
            float d = rib + i * 90f;
            // Each rib is a 2.4° sliver, much more opaque than the wall, and turns 0.5° per tick.
            skin(bb, m, d, d + 2.4f, y0, y1, 0.26f * k, 0.05f * k);
        }
        float w = 0.016f; // vertical fins
        for (int i = 0; i < 2; i++) {
            // The first fin lies along x, the second along z, so together they form a cross seen
            // through the beam's axis.
            float ux = i == 0 ? w : 0f, uz = i == 0 ? 0f : w;
            bb.addVertex(m, -ux, y0, -uz).setColor(AR, AG, AB, 0.34f * k);
            bb.addVertex(m, ux, y0, uz).setColor(AR, AG, AB, 0.34f * k);
            bb.addVertex(m, ux, y1, uz).setColor(AR, AG, AB, 0.05f * k);
            bb.addVertex(m, -ux, y1, -uz).setColor(AR, AG, AB, 0.05f * k);
        }
    }

    // One slice of the column wall between degrees d0..d1 (bottom alpha a0, top alpha a1).
    private static void skin(BufferBuilder bb, Matrix4f m, float d0, float d1, float y0, float y1, float a0, float a1) {
        // Angles arrive in degrees. Sine maps to x and cosine to z, matching ring.
        float p = d0 * (float) (Math.PI / 180), q = d1 * (float) (Math.PI / 180);
        float sp = Mth.sin(p), cp = Mth.cos(p), sq = Mth.sin(q), cq = Mth.cos(q);
        bb.addVertex(m, sp * BEAM_R0, y0, cp * BEAM_R0).setColor(AR, AG, AB, a0);
        bb.addVertex(m, sq * BEAM_R0, y0, cq * BEAM_R0).setColor(AR, AG, AB, a0);
        bb.addVertex(m, sq * BEAM_R1, y1, cq * BEAM_R1).setColor(AR, AG, AB, a1);
        bb.addVertex(m, sp * BEAM_R1, y1, cp * BEAM_R1).setColor(AR, AG, AB, a1);
    }

    private static float[] fib() {
        float[] out = new float[N_PTS * 3];
        final float GA = 2.399963229728653f; // golden angle
        for (int i = 0; i < N_PTS; i++) {
            // Heights step evenly from 0.995 down to -0.995, and r keeps each point on the unit
            // sphere. For i = 0, r = sqrt(1 - 0.995²) ≈ 0.0999.
            float y = 1f - 2f * (i + 0.5f) / N_PTS;
            float r = (float) Math.sqrt(1f - y * y);
            // Successive points advance longitude by the golden angle in radians, which spreads
            // them without rows lining up.
            float p = i * GA;
            out[i * 3] = Mth.cos(p) * r;
            out[i * 3 + 1] = y;
            out[i * 3 + 2] = Mth.sin(p) * r;
        }
        return out;
    }

    // The shell: one small quad per node, lying in the sphere's tangent plane at that node, each
    // with a fixed, deterministic brightness.
    private static void shell(BufferBuilder bb, Matrix4f m) {
        for (int i = 0; i < N_PTS; i++) {
            float px = PTS[i * 3], py = PTS[i * 3 + 1], pz = PTS[i * 3 + 2];
            float tx = 0, ty = 1, tz = 0; // helper axis for the node's tangent plane
            // Near the poles the point is almost parallel to the up axis, so their cross product
            // would be near zero. At N_PTS = 200, node 0 (y = 0.995) takes the x-axis instead.
            if (Math.abs(py) > 0.99f) { tx = 1; ty = 0; }
            float t1x = ty * pz - tz * py, t1y = tz * px - tx * pz, t1z = tx * py - ty * px;
            float il = 1f / (float) Math.sqrt(t1x * t1x + t1y * t1y + t1z * t1z);
            t1x *= il; t1y *= il; t1z *= il;
            // t2 = p x t1 is unit by construction
            float t2x = py * t1z - pz * t1y, t2y = pz * t1x - px * t1z, t2z = px * t1y - py * t1x;
            // Nodes are stored on the unit sphere and scaled to radius R only when drawn.
            float cx = px * R, cy = py * R, cz = pz * R;
            // Resting brightness floor ~0.40.
            float a = 0.40f + 0.220f * frac(mix(i * 0x9E3779B97F4A7C15L + 1));
            // Corners at ±t1 and ±t2 form a diamond of half-diagonal PT_S around the node.
            bb.addVertex(m, cx + t1x * PT_S, cy + t1y * PT_S, cz + t1z * PT_S).setColor(AR, AG, AB, a);
            bb.addVertex(m, cx + t2x * PT_S, cy + t2y * PT_S, cz + t2z * PT_S).setColor(AR, AG, AB, a);
            bb.addVertex(m, cx - t1x * PT_S, cy - t1y * PT_S, cz - t1z * PT_S).setColor(AR, AG, AB, a);
            bb.addVertex(m, cx - t2x * PT_S, cy - t2y * PT_S, cz - t2z * PT_S).setColor(AR, AG, AB, a);
        }
    }

    // The paired node list for this block: per-block deterministic "texture" beneath the globe spin.
    private static int[] net(BlockPos pos) {
        // Once more than 64 entries exist, the whole map is emptied rather than evicting single
        // entries.
        if (NET.size() > NET_CAP) NET.clear(); // cheap bound
        // The key is made immutable, because a mutable position changing after insertion would
        // strand its entry.
        return NET.computeIfAbsent(pos.immutable(), p -> weave(mix(p.asLong())));
    }

    private static int[] weave(long seed) {
        // A one-element array holds the generator state, so each next call advances it for the
        // following draw.
        long[] state = {seed};
        int[] out = new int[N_LINES * 2];
        int[] cand = new int[32];
        int n = 0;
        for (int k = 0; k < N_LINES; k++) {
            int i = Math.floorMod(next(state), N_PTS), cn = 0;
            // Only the first 32 matching nodes in index order are kept. The squared chord on the
            // unit sphere must be below 0.1764.
            for (int j = 0; j < N_PTS && cn < cand.length; j++) {
                if (j == i) continue;
                float dx = PTS[i * 3] - PTS[j * 3];
                float dy = PTS[i * 3 + 1] - PTS[j * 3 + 1];
                float dz = PTS[i * 3 + 2] - PTS[j * 3 + 2];
                if (dx * dx + dy * dy + dz * dz < NEAR2) cand[cn++] = j;
            }
            // If no neighbour qualifies, the node is paired with the next index, wrapping from 199
            // to 0.
            int j = cn == 0 ? (i + 1) % N_PTS : cand[Math.floorMod(next(state), cn)];
            out[n++] = i;
            out[n++] = j;
        }
        return out;
    }

    // Edges: a thin quad along each node pair. The resting alpha (~0.26) pairs with node points
    // at 0.40; while a player is close each edge's alpha ripples.
    private static void lines(BufferBuilder bb, Matrix4f m, int[] net, float talk, float clock) {
        for (int k = 0; k < net.length / 2; k++) {
            int i = net[k * 2], j = net[k * 2 + 1];
            float ax = PTS[i * 3] * R, ay = PTS[i * 3 + 1] * R, az = PTS[i * 3 + 2] * R;
            float bx = PTS[j * 3] * R, by = PTS[j * 3 + 1] * R, bz = PTS[j * 3 + 2] * R;
            // Side axis: edge direction x midpoint direction.
            float nx = (ax + bx) * 0.5f, ny = (ay + by) * 0.5f, nz = (az + bz) * 0.5f;
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            // The edge direction crossed with the radial midpoint gives a side vector
            // perpendicular to both, so the strip lies roughly flat against the sphere.
            float wx = dy * nz - dz * ny, wy = dz * nx - dx * nz, wz = dx * ny - dy * nx;
            float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz);
            // Skips edges whose side vector cannot be normalised.
            if (wl < 1e-6f) continue;
            wx = wx / wl * LW; wy = wy / wl * LW; wz = wz / wl * LW;
            float a = 0.26f;
            // At full proximity alpha swings between 0.117 and 0.403, each edge offset in phase by
            // its index. With these constants the cutoff below is therefore never reached.
            if (talk > 0) a *= 1f + 0.55f * talk * Mth.sin(clock * 0.35f + k * 0.7f);
            if (a <= 0.005f) continue;
            bb.addVertex(m, ax - wx, ay - wy, az - wz).setColor(AR, AG, AB, a);
            bb.addVertex(m, bx - wx, by - wy, bz - wz).setColor(AR, AG, AB, a);
            bb.addVertex(m, bx + wx, by + wy, bz + wz).setColor(AR, AG, AB, a);
            bb.addVertex(m, ax + wx, ay + wy, az + wz).setColor(AR, AG, AB, a);
        }
    }

    private static void ring(BufferBuilder bb, Matrix4f m, float r, float hh, int segs, float spinDeg,
                              long pseed, int segBase, int flashIdx, float flashK, float talk, float clock) {
        // Each segment covers 62% of its step, leaving gaps. For ring A the step is 9° and each
        // segment spans 5.58°.
        float step = 360f / segs, span = step * 0.62f;
        for (int i = 0; i < segs; i++) {
            int gid = segBase + i;
            // The per-segment base alpha, 0.30 to 0.60, is fixed per block and segment id. It does
            // not change over time.
            float a = 0.30f + 0.30f * frac(mix(pseed ^ (gid * 7146057691288625177L + 7)));
            float cr = AR, cg = AG, cb = AB;
            if (gid == flashIdx) {
                a = Math.min(1f, a + 0.62f * flashK);
                float kk = flashK * 0.85f; // born bright-white, cools back to its colour
                // Shifts the colour up to 85% of the way toward (1, 0.88, 0.62), in step with
                // flashK.
                cr += (1f - cr) * kk; cg += (0.88f - cg) * kk; cb += (0.62f - cb) * kk;
            }
            float h = hh;
            // Height wobbles by up to ±45% at full proximity, with the phase set by the segment
            // id.
            if (talk > 0) h *= 1f + 0.45f * talk * Mth.sin(clock * 0.5f + gid * 0.9f);
            float d0 = (spinDeg + i * step) * (float) (Math.PI / 180);
            float d1 = d0 + span * (float) (Math.PI / 180);
            float s0 = Mth.sin(d0), c0 = Mth.cos(d0), s1 = Mth.sin(d1), c1 = Mth.cos(d1);
            bb.addVertex(m, s0 * r, -h, c0 * r).setColor(cr, cg, cb, a);
            bb.addVertex(m, s1 * r, -h, c1 * r).setColor(cr, cg, cb, a);
            bb.addVertex(m, s1 * r, h, c1 * r).setColor(cr, cg, cb, a);
            bb.addVertex(m, s0 * r, h, c0 * r).setColor(cr, cg, cb, a);
        }
    }

    private static long mix(long z) {
        // Scrambles the bits with two xor-shift and multiply rounds, so neighbouring inputs such
        // as adjacent block positions give unrelated outputs.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static long next(long[] state) {
        // Adds a fixed odd step to the state, then scrambles the result, producing a repeatable
        // sequence from any seed.
        state[0] += 0x9E3779B97F4A7C15L;
        return mix(state[0]);
    }

    private static float frac(long h) {
        // Keeps the top 24 bits and divides by 2^24, giving [0, 1). For example, 2^23 gives 0.5.
        return (h >>> 40) / (float) (1L << 24);
    }

    @Override
    public boolean shouldRenderOffScreen(VectorOrbBlockEntity be) {
        // The rings reach about 2.0 blocks up, beyond the block's own cube, so frustum culling by
        // the block would clip them.
        return true; // gated by our own distance cull
    }

    public int getViewDistance() {
        // Same distance as the manual cull in render.
        return RANGE;
    }
}
