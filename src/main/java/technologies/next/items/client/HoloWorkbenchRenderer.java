package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.items.HoloWorkbenchBlock;
import technologies.next.items.HoloWorkbenchBlockEntity;

/**
 * HOLO-MAT — cell grid, mat, pad row, beam, floating item hologram and HUD cards.
 *
 * <p>Everything is drawn in the bench's local, upright frame and then rotated
 * as a whole by the block's facing.
 */
public class HoloWorkbenchRenderer implements BlockEntityRenderer<HoloWorkbenchBlockEntity> {

    // units are blocks
    private static final float PLATE  = 0.75F;     // top face
    /**
     * Heights above the plate top. The ZP_* offsets below are derived from these.
     */
    private static final float MAT_Y  = 0.029F;
    private static final float PAD_Y  = 0.0013F;
    private static final float PORT_Y = 0.1015F;

    // mat half-extents
    private static final float MAT_HW = 7.52F / 16F;
    private static final float MAT_HD = 4.56F / 16F;
    // pad row
    private static final float PAD_V     = 0.415F;
    private static final float PAD_HW    = 0.64F / 16F;
    private static final float PAD_HD    = 0.416F / 16F;
    private static final float PAD_PITCH = 2.08F / 16F;
    private static final float PORT_X    = 0.65F;
    private static final float PORT_Z    = 0.3625F;


    private static final float ITEM_Y  = 0.72F;
    private static final float ITEM_SCALE = 0.7F;

    // depth stacking along the mat normal, dense but visibly separate
    private static final float ZP_BASE     = -0.0006F;
    private static final float ZP_RULE     = -0.0016F;
    private static final float ZP_TOP      = -0.0026F;
    /**
     * This is MAT_Y - PAD_Y = 0.029 - 0.0013, which puts the pads at PAD_Y above the plate.
     * ZP_PAD_TOP lifts their brackets 0.001 above that.
     */
    private static final float ZP_PAD      =  0.0277F;
    private static final float ZP_PAD_TOP  =  0.0267F;
    /**
     * This is -(PORT_Y - MAT_Y) = -(0.1015 - 0.029), which puts the ports at PORT_Y above the
     * plate.
     */
    private static final float ZP_PORT     = -0.0725F;

    // featured-item cycle and its fade, in game ticks
    private static final int   CYCLE = 110;
    private static final float FADE  = 12F;

    private static final double RANGE = 48D;
    private static final double LABEL_DIST = 24D;

    // #ffae3c — "matching" is warm, not green
    private static final int    AMBER = 0xFFFFAE3C;
    /**
     * The same colour as AMBER, as 0..1 floats; for example 0xAE / 255 = 0.682.
     */
    private static final float[] AMBER_F = {1.00F, 0.68235296F, 0.23529412F};

    /**
     * Multiply degrees by this to get radians.
     */
    private static final float RAD = (float) (Math.PI / 180D);

    @Override
    public void render(HoloWorkbenchBlockEntity be, float tickDelta, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay) {
        var mc = Minecraft.getInstance();
        Level level = be.getLevel();
        if (mc.player == null || level == null) return;

        BlockPos at = be.getBlockPos();
        double distSq = mc.player.blockPosition().distSqr(at);
        // The squared distance from the player's block to the bench is compared with 48² = 2304.
        // getViewDistance() uses the same RANGE.
        if (distSq > RANGE * RANGE) return;

        Direction dir = be.getBlockState().getValue(HoloWorkbenchBlock.FACING);
        // Player ticks plus the partial tick give a clock that moves smoothly between ticks. All
        // spin and bob animations run from it.
        float clock = mc.player.tickCount + tickDelta;
        // per-block phase offset so neighbouring benches de-sync
        float phase = hash01(at, 0x27D4EB2F);
        float[] ice = HoloTheme.iceF();

        // onto the mat from the camera (Fresnel)
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        double vx = at.getX() + 0.5 - eye.x;
        double vy = at.getY() + PLATE + MAT_Y - eye.y;
        double vz = at.getZ() + 0.5 - eye.z;
        double vlen = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // This is the vertical share of the view direction: 1 looking straight down, near 0 at
        // grazing angles. When the camera sits on the point, it falls back to 1 to avoid dividing
        // by zero.
        float ndotv = vlen < 1e-4 ? 1F : (float) (Math.abs(vy) / vlen);
        // For example, ndotv = 0.5 gives fres = 0.25.
        float fres = (1F - ndotv) * (1F - ndotv);

        // ── product + cursor ───────────────────────────────────────────────
        int count = be.filledSlots();
        boolean full  = count >= HoloWorkbenchBlockEntity.SLOTS;
        ItemStack out = be.getResult();
        boolean match = !out.isEmpty();

        int  featured;
        float fade;                              // 110-tick cycle through the filled slots
        // Nothing is featured when the grid is empty. Nothing is featured on a match either,
        // because the result is shown instead.
        if (count <= 0 || match) {
            featured = -1;
            fade = 0F;
        } else {
            long t = level.getGameTime();
            // Game time picks which filled slot to show. For example, count = 3 and t = 250 gives
            // 250 / 110 = 2, and 2 % 3 = 2, so the third filled slot is shown.
            int pick = (int) ((t / CYCLE) % count);
            featured = -1;
            // This maps the pick-th filled slot to its slot index by skipping empty slots.
            for (int i = 0, seen = 0; i < HoloWorkbenchBlockEntity.SLOTS; i++) {
                if (be.getItem(i).isEmpty()) continue;
                if (seen++ == pick) { featured = i; break; }
            }
            float within = (t % CYCLE) + tickDelta;
            // The fade is a triangle. It rises over the first 12 ticks of a cycle and falls over
            // the last 12, so within = 6 gives 0.5. With a single filled slot it stays at 1
            // because nothing swaps.
            fade = count == 1 ? 1F : Mth.clamp(Math.min(within, CYCLE - within) / FADE, 0F, 1F);
        }

        // ── draw in the base's local frame, then rotate the whole thing ────
        poseStack.pushPose();
        poseStack.translate(0.5D, PLATE, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(-dir.toYRot()));
        // This shift comes after the rotation, so it runs along the bench's own x axis, whatever
        // the facing.
        poseStack.translate(0.5D, 0D, 0D);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off so overlapping translucent layers don't hide one another. The state
        // stays set until after the flush below, because the quads are drawn with it.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // flat parts are built as 2-D positions in the mat plane, laid face-up
        poseStack.pushPose();
        poseStack.translate(0F, MAT_Y, 0F);
        // After this turn, the 2-D (x, y) of the flat parts lies in the horizontal mat plane, and
        // the z argument becomes height (see ZP_*).
        poseStack.mulPose(Axis.XP.rotationDegrees(90F));
        Matrix4f mflat = poseStack.last().pose();

        // All of these go into one buffer.
        cells (b, mflat, ice, be, match);
        mat   (b, mflat, ice, fres);
        pads  (b, mflat, ice, be);
        ports (b, mflat, ice, full);

        poseStack.popPose();
        // After the pop this is the upright plate frame, which the beam is built in.
        Matrix4f mup = poseStack.last().pose();

        beam(b, mup, clock, phase, ice, match || featured >= 0, match);

        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // ── the floating item hologram
        if (match) {
            hologram(mc, poseStack, buffers, level, at, out, clock, 1F, AMBER_F);
        } else if (featured >= 0 && fade > 0.02F) {
            hologram(mc, poseStack, buffers, level, at,
                    be.getItem(featured), clock, fade, ice);
        }

        // ── the HUD cards
        if (distSq <= LABEL_DIST * LABEL_DIST) {
            cards(poseStack, buffers, mc.font, clock, phase, ice, be, count, full, featured, out, be.batchCount());
        }

        poseStack.popPose();
    }

    // ══════════════════════════════ cell grid ═══════════════════════════════

    /**
     * The 3x3 cell grid: two interior rules per axis, and for every filled cell
     * a faint fill with corner brackets (amber once a recipe matches).
     */
    private static void cells(BufferBuilder b, Matrix4f mflat, float[] ice,
                              HoloWorkbenchBlockEntity be, boolean match) {
        final int g = HoloWorkbenchBlockEntity.GRID;
        // Three cells span the mat: 3 × 0.31333 = 0.94 = 2 × MAT_HW, and 3 × 0.19 = 0.57 = 2 ×
        // MAT_HD.
        float cw = 0.31333333F;
        float cd = 0.19F;
        float[] c = match ? AMBER_F : ice;

        // k = -1 and k = 1 put the two rules on each axis at ±half a cell, the borders between the
        // three columns and rows.
        for (int k = -1; k <= 1; k += 2) {
            float x = k * cw / 2F;
            float y = k * cd / 2F;
            WorldPanel.quad(b, mflat, x - 0.0009F, -0.2451F, x + 0.0009F, 0.2451F, ZP_RULE,
                    ice[0], ice[1], ice[2], 0.13F);
            WorldPanel.quad(b, mflat, -0.40420002F, y - 0.0009F, 0.40420002F, y + 0.0009F, ZP_RULE,
                    ice[0], ice[1], ice[2], 0.13F);
        }

        float inset = 0.008F;
        for (int k = 0; k < HoloWorkbenchBlockEntity.SLOTS; k++) {
            if (be.getItem(k).isEmpty()) continue;
            // With g = 3, slot 5 maps to column 2, row 1, so cx = +cw and cy = 0.
            float cx = (k % g - 1) * cw;
            float cy = (k / g - 1) * cd;
            float x0 = cx - cw / 2F + inset;
            float y0 = cy - cd / 2F + inset;
            float x1 = cx + cw / 2F - inset;
            float y1 = cy + cd / 2F - inset;
            WorldPanel.quad(b, mflat, x0, y0, x1, y1, ZP_RULE, c[0], c[1], c[2], 0.1F);
            corners(b, mflat, x0, y0, x1, y1, ZP_RULE, c, match ? 0.62F : 0.38F);
        }
    }

    // ═════════════════════════════════ mat ═══════════════════════════════════

    /**
     * The mat plane, tiled 5x5 so the per-vertex shading can curve across it,
     * with corner brackets on its outline.
     */
    private static final int SEG = 5;

    private static void mat(BufferBuilder b, Matrix4f m, float[] ice, float fres) {
        // Alpha ranges from 0.09 looking straight down up to 0.20 at grazing angles.
        float base = 0.09F + 0.11F * fres;              // milkier at grazing angles

        for (int ix = 0; ix < SEG; ix++)
            for (int iy = 0; iy < SEG; iy++) {
                float x0 = -MAT_HW + (2F * MAT_HW * ix) / SEG;
                float x1 = -MAT_HW + (2F * MAT_HW * (ix + 1)) / SEG;
                float y0 = -MAT_HD + (2F * MAT_HD * iy) / SEG;
                float y1 = -MAT_HD + (2F * MAT_HD * (iy + 1)) / SEG;

                matVertex(b, m, x0, y0, ice, base);
                matVertex(b, m, x0, y1, ice, base);
                matVertex(b, m, x1, y1, ice, base);
                matVertex(b, m, x1, y0, ice, base);
            }

        corners(b, m, -MAT_HW, -MAT_HD, MAT_HW, MAT_HD, ZP_RULE, ice, 0.62F);
    }

    private static void matVertex(BufferBuilder b, Matrix4f m, float x, float y,
                                  float[] ice, float base) {
        // brighter toward the centre, slightly warmer toward the edges
        float nx = x / MAT_HW, ny = y / MAT_HD;
        // curve is 1 at the centre, 0.5 at an edge midpoint and 0 at a corner. So lift goes from
        // 0.48 down to 0.26, and warm goes from 0 up to 0.09.
        float curve = Mth.clamp(1F - (nx * nx + ny * ny) * 0.5F, 0F, 1F);
        float lift = 0.26F + 0.22F * curve;
        float warm = (1F - curve) * 0.09F;
        b.addVertex(m, x, y, ZP_BASE)
         .setColor(
                 ice[0] * lift * (1F - warm) + warm * 0.34F,
                 ice[1] * lift * (1F - warm) + warm * 0.30F,
                 ice[2] * lift * (1F - warm) + warm * 0.26F,
                 base * (0.8F + 0.2F * curve));
    }

    private static final int PADS = HoloWorkbenchBlockEntity.SLOTS;

    /**
     * Pad row, one pad per slot. Filled slots get a brighter pad and a thin
     * line running to the mat edge; empty ones stay faint.
     */
    private static void pads(BufferBuilder b, Matrix4f m, float[] ice, HoloWorkbenchBlockEntity be) {
        for (int k = 0; k < PADS; k++) {
            // Pads are 0.13 apart from -0.52. For nine slots the last one lands at +0.52, keeping
            // the row centred.
            float cx = -0.52F + k * PAD_PITCH;
            boolean on = !be.getItem(k).isEmpty();
            float ah = on ? 0.34F : 0.07F;

            WorldPanel.quad(b, m, cx - PAD_HW, PAD_V - PAD_HD, cx + PAD_HW, PAD_V + PAD_HD,
                    ZP_PAD, ice[0], ice[1], ice[2], ah);
            corners(b, m, cx - PAD_HW, PAD_V - PAD_HD, cx + PAD_HW, PAD_V + PAD_HD,
                    ZP_PAD_TOP, ice, on ? 0.85F : 0.38F);

            if (on) {
                // This line runs from the mat's edge (MAT_HD) to the near edge of the pad.
                WorldPanel.quad(b, m, cx - 0.001F, MAT_HD, cx + 0.001F, PAD_V - PAD_HD,
                        ZP_PAD_TOP, ice[0], ice[1], ice[2], 0.28F);
            }
        }
    }

    private static void ports(BufferBuilder b, Matrix4f m, float[] ice, boolean full) {
        // four square markers, lit amber once the grid is full
        float[] c = full ? AMBER_F : ice;
        float a = full ? 0.62F : 0.16F;
        float r = 0.028F;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the x side and bit 1 picks the z side, giving all four corners once
            // each.
            float x = (i & 1) == 0 ? -PORT_X : PORT_X;
            float y = (i & 2) == 0 ? PORT_Z : -PORT_Z;
            WorldPanel.quad(b, m, x - r, y - r, x + r, y + r, ZP_PORT, c[0], c[1], c[2], a);
        }
    }

    /**
     * The emission column and the rotating dashed rings — only the quads; the
     * text is {@link #cards}. Drawn in the plate's local frame.
     */
    private static void beam(BufferBuilder b, Matrix4f m, float clock, float phase,
                             float[] ice, boolean live, boolean match) {
        if (live) {
            // two crossed vertical bands, fading toward the top
            float top = 0.46000004F;
            float wdt = 0.064F;
            // Two perpendicular bands are used, and culling is off, so the column shows from any
            // side.
            for (int k = 0; k < 2; k++) {
                float ux = k == 0 ? wdt : 0F;
                float uz = k == 0 ? 0F : wdt;
                b.addVertex(m, -ux, MAT_Y, -uz).setColor(ice[0], ice[1], ice[2], 0.30F);
                b.addVertex(m,  ux, MAT_Y,  uz).setColor(ice[0], ice[1], ice[2], 0.30F);
                b.addVertex(m,  ux, MAT_Y + top, uz).setColor(ice[0], ice[1], ice[2], 0.02F);
                b.addVertex(m, -ux, MAT_Y + top, -uz).setColor(ice[0], ice[1], ice[2], 0.02F);
            }
        }

        // phase × 360 gives each bench its own starting angle.
        float spin = clock * 0.55F + phase * 360F;
        float a = live ? 1F : 0.6F;
        hRing(b, m, 0.049F, 0.30F, 26, spin, ice, 0.34F * a, 0.008F);
        if (match) {
            // a second, amber ring above once the recipe resolves
            hRing(b, m, 1.0600001F, 0.20F, 12, clock * 0.9F + phase * 360F, AMBER_F, 0.44F, 0.006F);
        }
    }

    // ══════════════════════════ the item hologram ═══════════════════════════

    /**
     * The projected ghost is the item model itself, re-hued through {@code tint},
     * slowly turning and bobbing above the mat. {@code fade} scales its alpha.
     */
    private static void hologram(Minecraft mc, PoseStack poseStack, MultiBufferSource buffers,
                                 Level level, BlockPos at, ItemStack stack,
                                 float clock, float fade, float[] tint) {
        // The bob is ±0.026 blocks with a period of 2π / 0.045 ≈ 140 ticks.
        float bob = Mth.sin(clock * 0.045F) * 0.026F;
        float spin = clock * 0.85F;

        poseStack.pushPose();
        poseStack.translate(0F, ITEM_Y + bob, 0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(spin));
        poseStack.scale(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
        // No overlay; UV2 fullbright so the ghost glows on its own.
        MultiBufferSource ghost = new Tint(buffers, tint[0], tint[1], tint[2], 0.62F * fade);
        // The block position is the model seed, so the same bench shows the same model variant
        // each frame.
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, 0xF000F0,
                OverlayTexture.NO_OVERLAY, poseStack, ghost, level, (int) at.asLong());
        poseStack.popPose();
    }

    /**
     * Re-hues an item mid-render. Cutout block geometry is moved to the
     * translucent item sheet so the reduced alpha actually blends.
     */
    private record Tint(MultiBufferSource inner, float r, float g, float b, float a) implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType layer) {
            // Only the cutout block sheet is remapped; every other layer passes through unchanged.
            RenderType use = layer == Sheets.cutoutBlockSheet()
                    ? Sheets.translucentItemSheet() : layer;
            return new TintVertex(inner.getBuffer(use), r, g, b, a);
        }
    }

    /**
     * Keeps how dark the texture is, lets the hue decide the colour: each texel is
     * reduced to its lightness, scaled by the tint and mixed with a little of the
     * original colour.
     */
    private static final class TintVertex implements VertexConsumer {
        private static final float MIX = 0.82F;

        private final VertexConsumer delegate;
        private final float r, g, b, a;

        private TintVertex(VertexConsumer delegate, float r, float g, float b, float a) {
            this.delegate = delegate;
            this.r = r; this.g = g; this.b = b; this.a = a;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int cr, int cg, int cb, int ca) {
            // Luminance uses 0.30 / 0.59 / 0.11 weights, so a pure white texel gives lum = 1.
            // Alpha is scaled by a and clamped to 0..255.
            float lum = (0.30F * cr + 0.59F * cg + 0.11F * cb) / 255F;
            delegate.setColor(mix(cr, r * lum), mix(cg, g * lum), mix(cb, b * lum),
                    Mth.clamp((int) (ca * a), 0, 255));
            return this;
        }
        // 18% of the texel colour is kept under the tint
        private static int mix(int src, float tint) {
            // For example, src = 200 and tint = 0.5 give 200 × 0.18 + 127.5 × 0.82 = 140.55, which
            // becomes 140.
            float v = src * (1F - MIX) + (tint * 255F) * MIX;
            return Mth.clamp((int) v, 0, 255);
        }
        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
    }

    // ═════════════════════════════ HUD cards ══════════════════════════════════

    /** The status card and the feed/output card. */
    private static void cards(PoseStack poseStack, MultiBufferSource buffers, Font font,
                              float clock, float phase, float[] ice,
                              HoloWorkbenchBlockEntity be, int count, boolean full,
                              int featured, ItemStack out, int batch) {
        boolean match = !out.isEmpty();
        String slots = "SLOT " + count + " / 9";

        String status;
        String tone;
        if (match)           { status = "RECIPE MATCH · " + slots; tone = "hot"; }
        else if (count == 0) { status = "ONLINE · IDLE";            tone = "white"; }
        else                 { status = full ? "NO MATCH · GRID FULL" : "NO MATCH · " + slots; tone = "ink"; }

        card(poseStack, buffers, font, -1.035F, 0.30F, 0.145F, 28F, clock, phase, ice,
                new String[][] { {"HOLO-MAT", "ice"}, {status, tone} });

        String[][] feed;
        if (match) {
            feed = new String[][] {
                    { "OUTPUT · x" + batch + " READY", "ice" },
                    { trim(out.getHoverName().getString().toUpperCase(), 13)
                            + (out.getCount() > 1 ? " x" + out.getCount() : ""), "hot" }
            };
        } else if (featured < 0) {
            feed = new String[][] { { "FEEDSTOCK", "ice" }, { "NO MATERIAL", "ink" } };
        } else {
            ItemStack st = be.getItem(featured);
            feed = new String[][] {
                    { "FEEDSTOCK " + (featured + 1), "ice" },
                    { trim(st.getHoverName().getString().toUpperCase(), 13)
                            + (st.getCount() > 1 ? " x" + st.getCount() : ""), "white" }
            };
        }
        card(poseStack, buffers, font, 1.06F, 0.47F, -0.03F, -24F, clock, phase + 0.5F, ice, feed);
    }

    private static final float CW = 0.430F, CH = 0.150F;
    private static final float LINE_H = 10F;   // font units per row

    private static void card(PoseStack poseStack, MultiBufferSource buffers, Font font,
                             float x, float y, float z, float yaw,
                             float clock, float phase, float[] ice, String[][] rows) {
        float hw = CW / 2F, hh = CH / 2F;

        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));

        // turn the card around when its front faces away, so the text never shows mirrored
        if (!facingCamera(poseStack)) poseStack.mulPose(Axis.YP.rotationDegrees(180F));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = poseStack.last().pose();

        // panel — a flat dark quad
        WorldPanel.quad(b, m, -hw, -hh, hw, hh, 0F, 0.04F, 0.07F, 0.09F, 0.11F);

        // head rule along the top edge
        WorldPanel.quad(b, m, -hw, hh - 0.0026F, hw, hh, 0.0012F, ice[0], ice[1], ice[2], 0.6F);

        // L brackets: upper-left brighter, lower-right dimmer
        lcorner(b, m, -hw, hh, 0.055F,  1, -1, ice, 0.72F);
        lcorner(b, m,  hw, -hh, 0.055F, -1,  1, ice, 0.42F);

        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // text — the longest row sets the scale
        text(poseStack, buffers, font, -hw + 0.020F, hh - 0.024F, 0.0052F, 0.39000002F, rows);

        poseStack.popPose();
    }

    // ═══════════════════════════ HUD shapes ══════════════════════════════════

    /** Corner brackets: each corner's two L-arms as thin rectangles. */
    private static void corners(BufferBuilder b, Matrix4f m,
                                float x0, float y0, float x1, float y1, float z,
                                float[] ice, float a) {
        // An arm is 0.04 long, or 42% of the shorter side if that is less. A pad (0.052 deep) gets
        // 0.0218, while a cell is capped at 0.04.
        float len = Math.min(0.040F, Math.min(x1 - x0, y1 - y0) * 0.42F);
        float t = 0.0028F;
        for (int[] c : new int[][] { {0, 0}, {1, 0}, {0, 1}, {1, 1} }) {
            float cx = c[0] == 0 ? x0 : x1, cy = c[1] == 0 ? y0 : y1;
            float dx = c[0] == 0 ? 1 : -1, dy = c[1] == 0 ? 1 : -1;
            WorldPanel.quad(b, m, cx, cy - t / 2F, cx + dx * len, cy + t / 2F, z, ice[0], ice[1], ice[2], a);
            WorldPanel.quad(b, m, cx - t / 2F, cy, cx + t / 2F, cy + dy * len, z, ice[0], ice[1], ice[2], a);
        }
    }

    /** A single L: horizontal leg + vertical leg off one corner. */
    private static void lcorner(BufferBuilder b, Matrix4f m, float x, float y, float len,
                                int dx, int dy, float[] ice, float a) {
        float t = 0.0030F;
        WorldPanel.quad(b, m, x, y - t / 2F, x + dx * len, y + t / 2F, 0.0012F, ice[0], ice[1], ice[2], a);
        WorldPanel.quad(b, m, x - t / 2F, y, x + t / 2F, y + dy * len, 0.0012F, ice[0], ice[1], ice[2], a);
    }

    /**
     * A horizontal dashed ring at height {@code y}: {@code dashes} arcs, each
     * covering 55% of its step, rotated by {@code spin} degrees. The first dash
     * is brighter so the rotation is visible.
     */
    private static void hRing(BufferBuilder b, Matrix4f m, float y, float r,
                              int dashes, float spin, float[] ice, float a, float wdt) {
        float step = 360F / dashes;
        for (int i = 0; i < dashes; i++) {
            // Each dash covers 55% of its step, leaving a 45% gap.
            float d0 = (i * step + spin) * RAD;
            float d1 = d0 + step * 0.55F * RAD;
            // The first dash gets 2.4× alpha, capped at 1.
            float aa = Math.min(1F, a * (i == 0 ? 2.4F : 1F));
            bandY(b, m, Mth.cos(d0) * r, Mth.sin(d0) * r,
                  Mth.cos(d1) * r, Mth.sin(d1) * r, y, wdt,
                  ice[0], ice[1], ice[2], aa);
        }
    }

    private static void bandY(BufferBuilder b, Matrix4f m,
                              float x0, float z0, float x1, float z1, float y,
                              float wdt, float r, float g, float bl, float a) {
        float dx = x1 - x0, dz = z1 - z0;
        float len = Mth.sqrt(dx * dx + dz * dz);
        // A zero-length segment has no direction, so it is skipped rather than divided by zero.
        if (len < 1e-5F) return;
        // This is the unit perpendicular times wdt, so the band is 2 × wdt wide.
        float px = -dz / len * wdt, pz = dx / len * wdt;
        b.addVertex(m, x0 - px, y, z0 - pz).setColor(r, g, bl, a);
        b.addVertex(m, x1 - px, y, z1 - pz).setColor(r, g, bl, a);
        b.addVertex(m, x1 + px, y, z1 + pz).setColor(r, g, bl, a);
        b.addVertex(m, x0 + px, y, z0 + pz).setColor(r, g, bl, a);
    }

    // ═════════════════════════════ text ══════════════════════════════════════

    /**
     * Draws the rows top-down, scaled so the widest row fits {@code maxW}
     * (never larger than {@code scale}).
     */
    private static void text(PoseStack poseStack, MultiBufferSource buffers, Font font,
                             float x, float y, float scale, float maxW, String[][] rows) {
        // Starting at 1 keeps maxW / widest finite when every row is empty.
        int widest = 1;
        for (var r : rows) widest = Math.max(widest, font.width(r[0]));
        // For example, a 100-unit-wide row and maxW = 0.39 give 0.0039, which is below 0.0052 and
        // so is used.
        float fit = Math.min(scale, maxW / widest);

        poseStack.pushPose();
        poseStack.translate(x, y, 0.0032F);
        poseStack.scale(fit, -fit, fit);   // text is +y down
        Matrix4f tm = poseStack.last().pose();

        float yy = 0F;
        for (var r : rows) {
            // Only r[0] is drawn; r[1] is the tone key.
            font.drawInBatch(r[0], 0, yy, colOf(r[1]), false, tm, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            yy += LINE_H;
        }
        poseStack.popPose();
    }

    /**
     * Row colour by tone key: ice / hot (amber) / white / ink. {@code ice},
     * {@code white} and {@code ink} follow the themed palette through {@link HoloTheme}.
     */
    private static int colOf(String key) {
        return switch (key) {
            case "ice"   -> 0xF0000000 | HoloTheme.themeIce();
            case "white" -> 0xFF000000 | HoloTheme.themeInk1();
            case "hot"   -> AMBER;
            case "ink"   -> 0xD0000000 | HoloTheme.themeInk2();
            // Any unknown key falls back to the ink colour.
            default      -> 0xD0000000 | HoloTheme.themeInk2();
        };
    }

    /** Does the current frame's +Z face point at the camera? */
    private static boolean facingCamera(PoseStack poseStack) {
        Matrix4f m = poseStack.last().pose();
        Vector3f o = m.transformPosition(new Vector3f(0, 0, 0));
        Vector3f f = m.transformPosition(new Vector3f(0, 0, 1));   // +Z is the front face
        float nx = f.x - o.x, ny = f.y - o.y, nz = f.z - o.z;
        // the camera sits at the origin of view space
        return nx * -o.x + ny * -o.y + nz * -o.z > 0;
    }

    // ═════════════════════════════ helpers ══════════════════════════════════

    /** Position hash to [0, 1), varied by {@code salt}. */
    private static float hash01(BlockPos p, int salt) {
        // Integer overflow here wraps, which Java defines, so any position gives a valid mix.
        int h = p.getX() * 0x165667B1 + p.getY() * 0x27D4EB2F + p.getZ() * 0x4BF19F61 + salt;
        h = (h ^ (h >>> 13)) * 0x85EBCA6B;
        h ^= h >>> 16;
        // The low 16 bits divided by 65536 give 0 to 65535 / 65536, always below 1.
        return (h & 0xFFFF) / 65536F;
    }

    private static String trim(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }

    /**
     * Parts such as the beam rings and cards reach beyond the block's own bounds, so the bench is
     * still drawn when the block itself is off screen.
     */
    @Override public boolean shouldRenderOffScreen(HoloWorkbenchBlockEntity be) { return true; }

    @Override
    public int getViewDistance() {
        return (int) RANGE;
    }
}
