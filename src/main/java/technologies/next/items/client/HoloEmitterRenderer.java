package technologies.next.items.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.joml.Matrix4f;

import technologies.next.items.HoloEmitterBlock;
import technologies.next.items.HoloEmitterBlockEntity;
import technologies.next.items.HoloOpts;

/**
 * Holo emitter: a soft projection cone out of the lens along the emitter's direction
 * ({@link HoloEmitterBlock#getDirection}: up off a floor, down off a ceiling, out of a wall),
 * ending in a spinning wireframe figure wrapped by two segmented rings with a travelling flash.
 * <p>
 * The colour follows the synced tint: 0 takes the global {@link HoloTheme} ice colour, 1..3 the
 * CYAN / WHITE / RED palette RGB from HoloOpts. Drawn as direct Tesselator quads behind a
 * player-distance cull.
 */
public class HoloEmitterRenderer implements BlockEntityRenderer<HoloEmitterBlockEntity> {

    /** Lens distance out from the mount face, in px (floor nub top 3; wall / ceiling lens at 9 of 16). */
    private static final float LENS_FLOOR = 3f, LENS_HUNG = 7f;
    private static final float PROJ = 0.62f;                 // lens → figure centre, blocks
    private static final float CONE_R0 = 0.018f, CONE_R1 = 0.150f;
    private static final int CONE_SEGS = 16;
    private static final float FIG_R = 0.125f;               // octahedron radius
    private static final float LW = 0.0045f;                 // figure edge half-width
    private static final float RING_A = 0.205f, HH_A = 0.012f;
    private static final float RING_B = 0.235f, HH_B = 0.009f, TILT_B = 24f;
    private static final int SEG_A = 28, SEG_B = 36;
    private static final float SPIN_FIG = 1.4f, SPIN_A = 0.9f, SPIN_B = -0.6f;
    private static final float FLASH_PERIOD = 12f;
    private static final int RANGE = 48;

    /** Octahedron corners (unit) and the 12 edges joining them. */
    private static final float[] OCT = {1, 0, 0, -1, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 1, 0, 0, -1};
    private static final int[] OCT_E = {0, 2, 0, 3, 0, 4, 0, 5, 1, 2, 1, 3, 1, 4, 1, 5, 2, 4, 4, 3, 3, 5, 5, 2};

    @Override
    public void render(HoloEmitterBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        BlockPos pos = be.getBlockPos();
        if (mc.player.blockPosition().distSqr(pos) > RANGE * (double) RANGE) return;

        float[] c = tint(be.tint());
        BlockState st = be.getBlockState();
        Direction d = HoloEmitterBlock.getDirection(st);
        float out = ((st.getValue(HoloEmitterBlock.FACE) == AttachFace.FLOOR ? LENS_FLOOR : LENS_HUNG) - 8f) / 16f;
        float clock = mc.player.tickCount + tickDelta;
        float phase = HoloScreenDraw.hash01(pos, 0x3C6EF372) * 360f;

        ms.pushPose();
        ms.translate(0.5f + d.getStepX() * out, 0.5f + d.getStepY() * out, 0.5f + d.getStepZ() * out); // the lens
        aim(ms, d);                                             // local +Y now points out of the lens

        long slot = (long) Math.floor(clock / FLASH_PERIOD);
        int flash = Math.floorMod(Long.hashCode(slot * 0x9E3779B97F4A7C15L) ^ (int) phase, SEG_A + SEG_B);
        float flashK = 1f - (clock - slot * FLASH_PERIOD) / FLASH_PERIOD;

        BufferBuilder b = HoloScreenDraw.begin();
        cone(b, ms.last().pose(), c, clock);
        ms.translate(0f, PROJ, 0f);                             // figure centre
        ms.pushPose();
        ms.mulPose(Axis.YP.rotationDegrees(phase + clock * SPIN_FIG));
        figure(b, ms.last().pose(), c, clock);
        ms.popPose();
        ring(b, ms.last().pose(), RING_A, HH_A, SEG_A, phase + clock * SPIN_A, 0, flash, flashK, c);
        ms.pushPose();
        ms.mulPose(Axis.XP.rotationDegrees(TILT_B));
        ring(b, ms.last().pose(), RING_B, HH_B, SEG_B, phase + clock * SPIN_B, SEG_A, flash, flashK, c);
        ms.popPose();
        HoloScreenDraw.end(b);

        ms.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(HoloEmitterBlockEntity be) {
        return true; // gated by our own distance cull
    }

    @Override
    public int getViewDistance() {
        return RANGE;
    }

    /** Tint index → [r,g,b]: 0 the current theme's ice colour, 1..3 HoloOpts.M_RGB. */
    private static float[] tint(int t) {
        if (t <= 0 || t > HoloOpts.M_RGB.length) return HoloTheme.iceF();
        int rgb = HoloOpts.M_RGB[t - 1];
        return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
    }

    /** Turns local +Y onto the emitter direction. */
    private static void aim(PoseStack ms, Direction d) {
        if (d == Direction.UP) return;
        if (d == Direction.DOWN) {
            ms.mulPose(Axis.XP.rotationDegrees(180f));
            return;
        }
        ms.mulPose(Axis.YP.rotationDegrees(-d.toYRot())); // +Z onto the facing
        ms.mulPose(Axis.XP.rotationDegrees(90f));         // +Y onto +Z
    }

    /** The projection cone: slices from the lens widening toward the figure, fading outward, with a faint shimmer. */
    private static void cone(BufferBuilder b, Matrix4f m, float[] c, float clock) {
        float y1 = PROJ - FIG_R;
        float shimmer = 1f + 0.12f * Mth.sin(clock * 0.31f);
        float step = Mth.PI * 2f / CONE_SEGS;
        for (int i = 0; i < CONE_SEGS; i++) {
            float p = i * step, q = p + step;
            float sp = Mth.sin(p), cp = Mth.cos(p), sq = Mth.sin(q), cq = Mth.cos(q);
            b.addVertex(m, sp * CONE_R0, 0f, cp * CONE_R0).setColor(c[0], c[1], c[2], 0.30f * shimmer);
            b.addVertex(m, sq * CONE_R0, 0f, cq * CONE_R0).setColor(c[0], c[1], c[2], 0.30f * shimmer);
            b.addVertex(m, sq * CONE_R1, y1, cq * CONE_R1).setColor(c[0], c[1], c[2], 0.03f);
            b.addVertex(m, sp * CONE_R1, y1, cp * CONE_R1).setColor(c[0], c[1], c[2], 0.03f);
        }
        // A bright core along the axis.
        float w = 0.006f;
        for (int i = 0; i < 2; i++) {
            float ux = i == 0 ? w : 0f, uz = i == 0 ? 0f : w;
            b.addVertex(m, -ux, 0f, -uz).setColor(c[0], c[1], c[2], 0.45f);
            b.addVertex(m, ux, 0f, uz).setColor(c[0], c[1], c[2], 0.45f);
            b.addVertex(m, ux, y1, uz).setColor(c[0], c[1], c[2], 0.06f);
            b.addVertex(m, -ux, y1, -uz).setColor(c[0], c[1], c[2], 0.06f);
        }
    }

    /** The floating figure: octahedron edges as thin quads, gently breathing. */
    private static void figure(BufferBuilder b, Matrix4f m, float[] c, float clock) {
        float r = FIG_R * (1f + 0.04f * Mth.sin(clock * 0.2f));
        for (int k = 0; k < OCT_E.length / 2; k++) {
            int i = OCT_E[k * 2] * 3, j = OCT_E[k * 2 + 1] * 3;
            float ax = OCT[i] * r, ay = OCT[i + 1] * r, az = OCT[i + 2] * r;
            float bx = OCT[j] * r, by = OCT[j + 1] * r, bz = OCT[j + 2] * r;
            // side axis = edge x midpoint
            float nx = (ax + bx) * 0.5f, ny = (ay + by) * 0.5f, nz = (az + bz) * 0.5f;
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            float wx = dy * nz - dz * ny, wy = dz * nx - dx * nz, wz = dx * ny - dy * nx;
            float wl = Mth.sqrt(wx * wx + wy * wy + wz * wz);
            if (wl < 1e-6f) continue;
            wx = wx / wl * LW; wy = wy / wl * LW; wz = wz / wl * LW;
            float a = 0.55f + 0.20f * Mth.sin(clock * 0.4f + k * 0.8f);
            b.addVertex(m, ax - wx, ay - wy, az - wz).setColor(c[0], c[1], c[2], a);
            b.addVertex(m, bx - wx, by - wy, bz - wz).setColor(c[0], c[1], c[2], a);
            b.addVertex(m, bx + wx, by + wy, bz + wz).setColor(c[0], c[1], c[2], a);
            b.addVertex(m, ax + wx, ay + wy, az + wz).setColor(c[0], c[1], c[2], a);
        }
    }

    /** A segmented ring around the figure; segment {@code flash} is born bright white and cools back. */
    private static void ring(BufferBuilder b, Matrix4f m, float r, float hh, int segs, float spinDeg,
                             int base, int flash, float flashK, float[] c) {
        float step = 360f / segs, span = step * 0.6f;
        for (int i = 0; i < segs; i++) {
            float a = 0.32f + 0.18f * ((i * 7 + base) % 5) / 4f;
            float cr = c[0], cg = c[1], cb = c[2];
            if (base + i == flash) {
                a = Math.min(1f, a + 0.6f * flashK);
                cr += (1f - cr) * flashK * 0.8f; cg += (1f - cg) * flashK * 0.8f; cb += (1f - cb) * flashK * 0.8f;
            }
            float d0 = (spinDeg + i * step) * Mth.DEG_TO_RAD, d1 = d0 + span * Mth.DEG_TO_RAD;
            float s0 = Mth.sin(d0), c0 = Mth.cos(d0), s1 = Mth.sin(d1), c1 = Mth.cos(d1);
            b.addVertex(m, s0 * r, -hh, c0 * r).setColor(cr, cg, cb, a);
            b.addVertex(m, s1 * r, -hh, c1 * r).setColor(cr, cg, cb, a);
            b.addVertex(m, s1 * r, hh, c1 * r).setColor(cr, cg, cb, a);
            b.addVertex(m, s0 * r, hh, c0 * r).setColor(cr, cg, cb, a);
        }
    }
}
