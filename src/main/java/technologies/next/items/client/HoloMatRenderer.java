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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

import technologies.next.items.HoloMatBlockEntity;

/**
 * The Holo-Mat: a blueprint-style surface drawn on the mat (plate, lattice, origin cross,
 * rulers, cell reticles and the output pad) and a holographic projection floating above it
 * inside a cage of corner posts and hoops. The projected item is the crafting result, else
 * the first loaded item, else the item held by a nearby player; a dimension diagram faces the
 * camera whenever something is projected. All item renders are recolored to drafting blue.
 */
public class HoloMatRenderer implements BlockEntityRenderer<HoloMatBlockEntity> {
    // Height of the mat surface above the block floor.
    private static final float SURF = 0.0625f;
    private static final float PLATE_R = 0.494f; // face-plate half-extent
    /**
     * The frame is inset 0.026 inside the plate edge.
     */
    private static final float FRAME = 0.468f; // drafting-frame half-extent
    // Surface lattice spacing.
    private static final float STEP = 0.1f; // major grid (0.10 m)
    private static final float SUB = 0.05f; // minor grid (0.05 m)
    // Vertical band of the imaging volume.
    private static final float VOL_LO = 0.15f; // bottom of the imaging band
    private static final float VOL_HI = 0.6f; // top of the band
    // Caged holographic display (corner posts + rim hoops).
    private static final float CAGE_R = 0.22f;
    
    // How far the projection floats above the mat, in blocks.
    private static final float HOLO_H = 0.375f;
    // Projected item render scale — separate from surface icons so the hologram reads fatter.
    private static final float HOLO_SCALE = 0.42f;
    // Dimension-diagram panel offset from the block center along the camera-facing axis.
    private static final float DIM_Z = 0.265f;
    // Layer depths of the surface marks.
    private static final float ZP_PLATE = -0.0008f;
    /**
     * With the rotated frame, negative z is up, so each layer sits 0.0008 above the one before:
     * plate, lattice, rules, then reticles on top. Keep this order when adding layers.
     */
    private static final float ZP_FAINT = -0.0016f;
    private static final float ZP_RULE = -0.0024f;
    private static final float ZP_TOP = -0.0032f;
    // Surface item renders: height above the mat and scale.
    private static final float ICON_Y = 0.048f;
    private static final float ICON_S = 0.13f;
    // White drafting paper (plate) + blue drafting ink; cyan for the lattice and the caged display.
    private static final float[] MILK = {0.960f, 0.978f, 1.0f};
    private static final float MILK_A = 0.86f;
    private static final float[] BLUE = {0.055f, 0.451f, 0.780f};
    private static final float[] CYAN = {0.290f, 0.667f, 0.898f};
    private static final float[] AMBER = {1.0f, 0.690f, 0.235f}; // "ready" accent
    // Text colors (RGB) — drafting blue, cyan and amber.
    private static final int TX_BLUE = 0x0B4E88;
    private static final int TX_CYAN = 0x2C7FB8;
    private static final int TX_AMBER = 0xB86A08;
    // Ghost trace: the projector shows the held item of a player within this range.
    private static final double TRACE_DIST = 5.0;
    // Render cutoff distance, in blocks.
    private static final double RANGE = 40.0;
    // Icon/label detail distance, in blocks.
    private static final double NEAR = 16.0;
    
    @Override
    public void render(HoloMatBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        Level w = be.getLevel();
        // Nothing draws without a local player and a level.
        if (mc.player == null || w == null) return;
        BlockPos at = be.getBlockPos();
        // Squared block distances are compared with squared limits, so no square root is needed.
        // Distance is taken from the player's block, not the camera.
        double d2 = mc.player.blockPosition().distSqr(at);
        if (d2 > RANGE * RANGE) return;
        boolean near = d2 <= NEAR * NEAR;
        
        // The clock follows the local player's tick age plus the partial tick, so the animation
        // moves smoothly between ticks.
        float clock = mc.player.tickCount + tickDelta;
        // Per-block phase in [0, 1). Scaled by 6.283 (2π), it offsets every sine here so
        // neighboring mats don't pulse and bob in step.
        float ph = hash01(at, 1374496523);
        // Subject choice: crafting result > first loaded item > item held by a nearby player.
        ItemStack solution = be.result();
        ItemStack subject = solution;
        // mode is 2 for a solution, 1 for a loaded item, and 0 for a traced item or nothing. It
        // sets the hologram alpha and picks the status text.
        int mode = 2;
        if (subject.isEmpty()) {
            subject = firstLoaded(be);
            mode = 1;
        }
        if (subject.isEmpty()) {
            subject = traced(w, at);
            mode = 0;
        }
        
        ms.pushPose();
        ms.translate(0.5, SURF, 0.5);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off so the translucent layers don't hide each other or the item
        // renders. Culling is off because the rotated quads may face away from the camera.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        
        // ---- Surface marks in the rotated (lying-flat) frame ----
        ms.pushPose();
        // After this +90° turn about X, local (x, y, z) lands at world (x, -z, y). Surface y
        // becomes world z, and a negative depth lifts a mark above the mat.
        ms.mulPose(Axis.XP.rotationDegrees(90f)); // lay the surface frame flat on the mat
        Matrix4f mf = ms.last().pose();
        plate(b, mf);
        lattice(b, mf);
        origin(b, mf);
        rulers(b, mf);
        cells(b, mf, be);
        // Readiness follows the crafting result only; a loaded or traced subject does not light
        // the pad.
        outPad(b, mf, clock, ph, !solution.isEmpty());
        ms.popPose();
        
        // ---- The imaging volume (world frame) ----
        Matrix4f mu = ms.last().pose();
        cage(b, mu);
        if (!subject.isEmpty()) {
            // dims pushes and pops its own rotation, so the pose is unchanged for the item
            // renders.
            dims(ms, b, mc);
        }
        
        // The batch must be drawn while blend, no-cull and no-depth-write are still set. The item
        // and text renders go through vcp, not this buffer.
        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        
        // ---- Item renders (wrapped so they read as one blue wire) ----
        if (near) {
            icons(mc, ms, vcp, w, at, be);
        }
        if (!subject.isEmpty()) {
            hologram(mc, ms, vcp, w, at, be, subject, clock, ph, mode);
        }
        
        // ---- Text ----
        if (near) {
            labels(ms, vcp, mc, be, subject, solution, mode);
        }
        
        ms.popPose();
    }
    
    // ==================== SURFACE (surface frame) ====================
    
    /** The square face plate: translucent white paper with a blue frame border. */
    private static void plate(BufferBuilder b, Matrix4f m) {
        q(b, m, -PLATE_R, -PLATE_R, PLATE_R, PLATE_R, ZP_PLATE, MILK, MILK_A);
        // The blue frame border at the face inset.
        float t = 0.0026f;
        q(b, m, -FRAME - t, -FRAME - t, FRAME + t, -FRAME + t, ZP_RULE, BLUE, 0.55f);
        q(b, m, -FRAME - t, FRAME - t, FRAME + t, FRAME + t, ZP_RULE, BLUE, 0.55f);
        q(b, m, -FRAME - t, -FRAME, -FRAME + t, FRAME, ZP_RULE, BLUE, 0.55f);
        q(b, m, FRAME - t, -FRAME, FRAME + t, FRAME, ZP_RULE, BLUE, 0.55f);
    }
    
    /** The lattice: lines every 0.10 m across the frame, the center lines slightly heavier. */
    private static void lattice(BufferBuilder b, Matrix4f m) {
        // i from -4 to 4 puts lines at -0.4 through 0.4, all inside FRAME (0.468).
        for (int i = -4; i <= 4; i++) {
            float v = i * STEP;
            float t = i == 0 ? 0.0013f : 0.0008f;
            float a = i == 0 ? 0.36f : 0.20f;
            q(b, m, -FRAME, v - t, FRAME, v + t, ZP_FAINT, CYAN, a); // y-const lines
            q(b, m, v - t, -FRAME, v + t, FRAME, ZP_FAINT, CYAN, a); // x-const lines
        }
    }
    
    /** Origin crosshair at (-0.16, 0) with a gap at its center. */
    private static void origin(BufferBuilder b, Matrix4f m) {
        float cx = HoloMatBlockEntity.GRID_CX, cy = HoloMatBlockEntity.GRID_CZ;
        float gap = 0.019f, arm = 0.262f, t = 0.0013f;
        q(b, m, cx + gap, cy - t, cx + arm, cy + t, ZP_RULE, BLUE, 0.5f); // +X
        q(b, m, cx - arm, cy - t, cx - gap, cy + t, ZP_RULE, BLUE, 0.5f); // -X
        q(b, m, cx - t, cy + gap, cx + t, cy + arm, ZP_RULE, BLUE, 0.5f); // +Y
        q(b, m, cx - t, cy - arm, cx + t, cy - gap, ZP_RULE, BLUE, 0.5f); // -Y
    }
    
    /** Ruler ticks along two frame edges (long every 0.10 m, short every 0.05 m). */
    private static void rulers(BufferBuilder b, Matrix4f m) {
        float t = 0.0011f;
        // i from -9 to 9 puts ticks at -0.45 through 0.45, inside FRAME. Java's % keeps the sign,
        // so even negative i still tests as 0 and gets a long tick.
        for (int i = -9; i <= 9; i++) {
            float v = i * SUB;
            boolean lng = i % 2 == 0; // 0 / ±0.1 / ±0.2 m are major
            float len = lng ? 0.030f : 0.015f;
            float a = lng ? 0.55f : 0.34f;
            q(b, m, v - t, -FRAME, v + t, -FRAME + len, ZP_RULE, BLUE, a); // ticks up from the front
            q(b, m, -FRAME, v - t, -FRAME + len, v + t, ZP_RULE, BLUE, a); // ticks in from the left
        }
    }
    
    /** The nine deposition cells: L-reticle corners, brighter when the cell is loaded. */
    private static void cells(BufferBuilder b, Matrix4f m, HoloMatBlockEntity be) {
        float h = 0.0845f; // half-size of a cell
        float len = 0.028f;
        float t = 0.0026f;
        for (int i = 0; i < HoloMatBlockEntity.SLOTS; i++) {
            // Slots are row-major: column i % W, row i / W. The icons and stack counts use the
            // same mapping.
            float cx = HoloMatBlockEntity.cellX(i % HoloMatBlockEntity.W);
            float cy = HoloMatBlockEntity.cellZ(i / HoloMatBlockEntity.W);
            boolean on = !be.getItem(i).isEmpty();
            float a = on ? 0.85f : 0.30f;
            // An L-reticle at each of the four corners.
            for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
                float x = cx + c[0] * h, y = cy + c[1] * h;
                q(b, m, x, y - t / 2, x - c[0] * len, y + t / 2, ZP_TOP, BLUE, a); // leg toward center
                q(b, m, x - t / 2, y, x + t / 2, y - c[1] * len, ZP_TOP, BLUE, a);
            }
        }
    }
    
    /** The output pad: L-bracket corners, a connector arrow from the grid, and (when a result
     *  is ready) a pulsing amber ring. */
    private static void outPad(BufferBuilder b, Matrix4f m, float clock, float ph, boolean ready) {
        float cx = HoloMatBlockEntity.OUT_CX, cy = HoloMatBlockEntity.OUT_CZ, r = HoloMatBlockEntity.OUT_R, len = 0.030f, t = 0.0028f;
        for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) { // corner brackets
            float x = cx + c[0] * r, y = cy + c[1] * r;
            q(b, m, x, y - t / 2, x - c[0] * len, y + t / 2, ZP_TOP, BLUE, ready ? 0.85f : 0.32f);
            q(b, m, x - t / 2, y, x + t / 2, y - c[1] * len, ZP_TOP, BLUE, ready ? 0.85f : 0.32f);
        }
        // connector from the 3x3 grid to the output pad
        float gx0 = 0.1295f, gx1 = cx - r - 0.012f;
        q(b, m, gx0, -0.0009f, gx1, 0.0009f, ZP_RULE, BLUE, ready ? 0.60f : 0.22f); // stem
        q(b, m, gx1 - 0.014f, -0.009f, gx1 - 0.0122f, 0.009f, ZP_RULE, BLUE, ready ? 0.60f : 0.22f); // end bar
        if (!ready) return;
        // Pulsing ring inside the brackets, phase-offset per block.
        float pulse = 0.45f + 0.35f * Mth.sin(clock * 0.14f + ph * 6.283f);
        ring(b, m, cx, cy, r - 0.0135f, r - 0.0118f, 40, ZP_TOP, AMBER, pulse);
    }
    
    // ==================== PROJECTION (world frame) ====================
    
    /** The caged display: four corner posts and two square hoops. */
    private static void cage(BufferBuilder b, Matrix4f m) {
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            post(b, m, sx * CAGE_R, sz * CAGE_R, 0.30f);
        }
        level(b, m, VOL_LO, CAGE_R, 0.0016f, CYAN, 0.34f);
        level(b, m, VOL_HI, CAGE_R, 0.0012f, CYAN, 0.18f);
    }
    
    /** A vertical corner post: full alpha at the base fading to nothing by the top (gradient quad). */
    private static void post(BufferBuilder b, Matrix4f m, float x, float z, float a) {
        float w = 0.0016f; // thin column
        // One quad spans x and the other spans z, so the post reads from any side with culling
        // off.
        for (int k = 0; k < 2; k++) { // two crossed quads
            float ux = k == 0 ? w : 0, uz = k == 0 ? 0 : w;
            b.addVertex(m, x - ux, 0.012f, z - uz).setColor(CYAN[0], CYAN[1], CYAN[2], a);
            b.addVertex(m, x + ux, 0.012f, z + uz).setColor(CYAN[0], CYAN[1], CYAN[2], a);
            // The top vertices carry alpha 0, so color interpolation fades the post out toward
            // VOL_HI.
            b.addVertex(m, x + ux, VOL_HI, z + uz).setColor(CYAN[0], CYAN[1], CYAN[2], 0);
            b.addVertex(m, x - ux, VOL_HI, z - uz).setColor(CYAN[0], CYAN[1], CYAN[2], 0);
        }
    }
    
    /** A square hoop (four bars) at height y, centered on the imaging column. */
    private static void level(BufferBuilder b, Matrix4f m, float y, float r, float t, float[] c, float a) {
        hbar(b, m, -r, y, -r, r, y, -r, t, c, a);
        hbar(b, m, -r, y, r, r, y, r, t, c, a);
        hbar(b, m, -r, y, -r, -r, y, r, t, c, a);
        hbar(b, m, r, y, -r, r, y, r, t, c, a);
    }
    
    /** A constant-width horizontal bar between two hoop corners. */
    private static void hbar(BufferBuilder b, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
                             float t, float[] c, float a) {
        float dx = x1 - x0, dz = z1 - z0;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // A zero-length bar is skipped, which avoids dividing by zero below.
        if (len < 1e-5f) return;
        // Unit perpendicular in the XZ plane times t, so the bar is 2t wide whatever its
        // direction.
        float nx = -dz / len * t, nz = dx / len * t;
        b.addVertex(m, x0 - nx, y0, z0 - nz).setColor(c[0], c[1], c[2], a);
        b.addVertex(m, x1 - nx, y1, z1 - nz).setColor(c[0], c[1], c[2], a);
        b.addVertex(m, x1 + nx, y1, z1 + nz).setColor(c[0], c[1], c[2], a);
        b.addVertex(m, x0 + nx, y0, z0 + nz).setColor(c[0], c[1], c[2], a);
    }
    
    /** The dimension diagram on a camera-facing panel: a width dimension across the cage with
     *  end ticks and arrowheads, plus a height dimension beside it with guide lines back to the
     *  cage edge. */
    private static void dims(PoseStack ms, BufferBuilder b, Minecraft mc) {
        float yaw = mc.gameRenderer.getMainCamera().getYRot();
        ms.pushPose();
        // Turns only about the vertical axis, so the panel follows the camera yaw and stays
        // upright whatever the pitch.
        ms.mulPose(Axis.YP.rotationDegrees(-yaw + 180f));
        // The panel sits DIM_Z (0.265) along the turned axis, just outside the cage half-width of
        // 0.22.
        ms.translate(0, 0, DIM_Z);
        Matrix4f m = ms.last().pose();
        float t = 0.0022f;
        float f = 0.018f; // arrowhead length
        float y = 0.15f; // height of the width dimension line
        WorldPanel.quad(b, m, -CAGE_R, y - t, CAGE_R, y + t, BLUE[0], BLUE[1], BLUE[2], 0.62f);
        for (int s = -1; s <= 1; s += 2) { // end ticks + arrowheads
            float x = s * CAGE_R;
            WorldPanel.quad(b, m, x - t, y - 0.026f, x + t, y + 0.026f, BLUE[0], BLUE[1], BLUE[2], 0.62f);
            // Arrowhead legs run back inward from each end, 0.018 long and ±0.0099 off the line.
            WorldPanel.bar(b, m, x, y, x - s * f, y + f * 0.55f, t * 0.8f, BLUE[0], BLUE[1], BLUE[2], 0.62f);
            WorldPanel.bar(b, m, x, y, x - s * f, y - f * 0.55f, t * 0.8f, BLUE[0], BLUE[1], BLUE[2], 0.62f);
        }
        // Height dimension: vertical line from VOL_LO to VOL_HI beside the cage, with end ticks,
        // arrowheads and guide lines.
        float x = -0.29500002f;
        WorldPanel.quad(b, m, x - t, VOL_LO, x + t, VOL_HI, BLUE[0], BLUE[1], BLUE[2], 0.62f);
        for (int s = -1; s <= 1; s += 2) {
            float yy = s < 0 ? VOL_LO : VOL_HI;
            WorldPanel.quad(b, m, x - 0.026f, yy - t, x + 0.026f, yy + t, BLUE[0], BLUE[1], BLUE[2], 0.62f);
            WorldPanel.bar(b, m, x, yy, x + f * 0.55f, yy - s * f, t * 0.8f, BLUE[0], BLUE[1], BLUE[2], 0.62f);
            WorldPanel.bar(b, m, x, yy, x - f * 0.55f, yy - s * f, t * 0.8f, BLUE[0], BLUE[1], BLUE[2], 0.62f);
            // guide line to the cage edge
            WorldPanel.quad(b, m, x, yy - 0.0007f, -CAGE_R, yy + 0.0007f, CYAN[0], CYAN[1], CYAN[2], 0.28f);
        }
        ms.popPose();
    }

    /** The two dimension values, drawn upright on the same camera-facing panel as the diagram. */
    private static void dimText(PoseStack ms, MultiBufferSource vcp, Minecraft mc) {
        Font tr = mc.font;
        float yaw = mc.gameRenderer.getMainCamera().getYRot();
        ms.pushPose();
        ms.mulPose(Axis.YP.rotationDegrees(-yaw + 180f));
        // This is 0.002 nearer the camera than the diagram at DIM_Z, so the glyphs draw over the
        // bars.
        ms.translate(0, 0, 0.267f); // just proud of the diagram bars
        // These readouts are fixed. 0.44 is 2 * CAGE_R and 0.45 is VOL_HI - VOL_LO, so they must
        // change with those constants.
        String wTxt = String.format("%.2f M", 0.44f);
        String hTxt = String.format("%.2f M", 0.45f);
        // width value, centered under the width dimension line
        upText(ms, vcp, tr, -tr.width(wTxt) * 0.0018f, VOL_HI - 0.490f, 0.0036f, wTxt, 0xF00B4E88);
        // height value, beside the height dimension line
        upText(ms, vcp, tr, -0.288f, 0.389f, 0.0036f, hTxt, 0xF00B4E88);
        ms.popPose();
    }
    
    // ==================== ICONS / HOLOGRAM ====================
    
    /** Loaded cell items, rendered flat on their cells as blue wire. */
    private static void icons(Minecraft mc, PoseStack ms, MultiBufferSource vcp, Level w, BlockPos at, HoloMatBlockEntity be) {
        for (int i = 0; i < HoloMatBlockEntity.SLOTS; i++) {
            ItemStack st = be.getItem(i);
            if (st.isEmpty()) continue;
            ms.pushPose();
            ms.translate(HoloMatBlockEntity.cellX(i % HoloMatBlockEntity.W), ICON_Y, HoloMatBlockEntity.cellZ(i / HoloMatBlockEntity.W));
            ms.mulPose(Axis.XP.rotationDegrees(-90f)); // lie flat on the surface
            ms.scale(ICON_S, ICON_S, ICON_S);
            // 15728880 is full-bright packed light, so icons ignore world lighting. Adding the
            // slot index gives each cell its own seed.
            mc.getItemRenderer().renderStatic(st, ItemDisplayContext.GUI, 15728880, OverlayTexture.NO_OVERLAY, ms,
                    new Wire(vcp, BLUE[0], BLUE[1], BLUE[2], 0.88f, 0.62f), w, (int) at.asLong() + i);
            ms.popPose();
        }
    }
    
    /** The projected image itself: the subject item floating above the mat in drafting blue. */
    private static void hologram(Minecraft mc, PoseStack ms, MultiBufferSource vcp, Level w, BlockPos at,
                                 HoloMatBlockEntity be, ItemStack stack, float clock, float ph, int mode) {
        // Bob is ±0.016 blocks with a period of about 126 ticks. Sway is ±2.2° with a period of
        // about 224 ticks.
        float bob = Mth.sin(clock * 0.05f + ph * 6.283f) * 0.016f;
        float sway = Mth.sin(clock * 0.028f + ph * 6.283f) * 2.2f; // degrees, seeded per block
        float a = mode == 2 ? 0.58f : 0.46f; // a solution is a touch brighter
        ms.pushPose();
        ms.translate(0, HOLO_H + bob, 0);
        ms.mulPose(Axis.YP.rotationDegrees(be.rotationDeg() + sway));
        ms.scale(HOLO_SCALE, HOLO_SCALE, HOLO_SCALE);
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, 15728880, OverlayTexture.NO_OVERLAY, ms,
                new Wire(vcp, BLUE[0], BLUE[1], BLUE[2], a, 0.94f), w, (int) at.asLong());
        ms.popPose();
    }
    
    /**
     * Wraps a buffer source and recolors it as a single blue wire: the cutout block sheet is
     * swapped for the translucent item sheet, and every vertex color is blended toward the tint
     * scaled by the original luminance, with alpha scaled by {@code a}.
     */
    private record Wire(MultiBufferSource inner, float r, float g, float b, float a, float mix) implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType layer) {
            // Cutout layers test alpha rather than blending it. Without this swap, the alpha that
            // WireVertex scales would not show as translucency on block-sheet items.
            RenderType use = layer == Sheets.cutoutBlockSheet() ? Sheets.translucentItemSheet() : layer;
            return new WireVertex(inner.getBuffer(use), r, g, b, a, mix);
        }
    }
    
    /**
     * Forwards every call to the wrapped consumer and returns itself, so chained setters keep
     * passing through the wrapper. Only setColor changes the data.
     */
    private static final class WireVertex implements VertexConsumer {
        private final VertexConsumer d;
        private final float r, g, b, a, mix;
        
        private WireVertex(VertexConsumer d, float r, float g, float b, float a, float mix) {
            this.d = d;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.mix = mix;
        }
        
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            d.addVertex(x, y, z);
            return this;
        }
        
        @Override
        public VertexConsumer setColor(int cr, int cg, int cb, int ca) {
            // The weights sum to 1.0, so white gives lum 1 and black gives 0. The tint is scaled
            // by how bright the texel was, which keeps the texture's shading inside the blue.
            float lum = (cr * 0.30f + cg * 0.59f + cb * 0.11f) / 255f;
            d.setColor(blend(cr, r * lum), blend(cg, g * lum), blend(cb, b * lum),
                    Mth.clamp((int) (ca * a), 0, 255));
            return this;
        }
        
        private int blend(int src, float tint) {
            // Example for a white texel on an icon (mix 0.62): red is 255 * 0.38 + 0.055 * 255 *
            // 0.62 ≈ 105, and blue is 255 * 0.38 + 0.780 * 255 * 0.62 ≈ 220.
            float v = src * (1 - mix) + tint * 255f * mix;
            return Mth.clamp((int) v, 0, 255);
        }
        
        @Override
        public VertexConsumer setUv(float u, float v) {
            d.setUv(u, v);
            return this;
        }
        
        @Override
        public VertexConsumer setUv1(int u, int v) {
            d.setUv1(u, v);
            return this;
        }
        
        @Override
        public VertexConsumer setUv2(int u, int v) {
            d.setUv2(u, v);
            return this;
        }
        
        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            d.setNormal(x, y, z);
            return this;
        }
    }
    
    // ==================== TEXT ====================
    
    /** All text: ruler values, the status line, step and view readouts, stack counts, and the
     *  dimension values. */
    private static void labels(PoseStack ms, MultiBufferSource vcp, Minecraft mc, HoloMatBlockEntity be,
                               ItemStack subject, ItemStack solution, int mode) {
        Font tr = mc.font;
        // ARGB: the top byte is alpha, and the low three bytes are TX_BLUE and TX_CYAN.
        final int blue = 0xF00B4E88, cyan = 0xD02C7FB8;
        
        // ruler values
        flatText(ms, vcp, tr, -0.462f, -0.432f, 0.0026f, "0", cyan);
        flatText(ms, vcp, tr, -0.008f, -0.432f, 0.0026f, "5", cyan);
        flatText(ms, vcp, tr, 0.42f, -0.432f, 0.0026f, "10", cyan);
        flatText(ms, vcp, tr, -0.462f, -0.008f, 0.0026f, "5", cyan);
        flatText(ms, vcp, tr, -0.462f, 0.400f, 0.0026f, "10", cyan);
        
        // One status line in the header.
        flatText(ms, vcp, tr, -0.435f, 0.334f, 0.0040f, status(be, subject, solution, mode),
                solution.isEmpty() ? cyan : 0xF0B86A08);
        flatText(ms, vcp, tr, -0.03f, 0.386f, 0.0028f, "STEP 0.10 M", cyan);
        // View-angle readout: the stored hologram rotation.
        flatText(ms, vcp, tr, 0.19f, 0.386f, 0.0028f, "VIEW " + be.rotationDeg() + "\u00b0", cyan);
        
        // Stack counts beside each loaded cell item.
        for (int i = 0; i < HoloMatBlockEntity.SLOTS; i++) {
            ItemStack st = be.getItem(i);
            // Empty slots (count 0) and single items get no count label.
            if (st.getCount() > 1) {
                flatText(ms, vcp, tr, HoloMatBlockEntity.cellX(i % HoloMatBlockEntity.W) + 0.030f, HoloMatBlockEntity.cellZ(i / HoloMatBlockEntity.W) + 0.052f,
                        0.0028f, "x" + st.getCount(), blue);
            }
        }
        
        // The dimension values for the diagram.
        if (!subject.isEmpty()) {
            dimText(ms, vcp, mc);
        }
    }
    
    private static String status(HoloMatBlockEntity be, ItemStack subject, ItemStack solution, int mode) {
        if (mode == 2) {
            return "SOLUTION  " + trim(solution.getHoverName().getString().toUpperCase(), 20)
                    + (solution.getCount() > 1 ? "  x" + solution.getCount() : "");
        }
        if (mode == 1) {
            return "NO SOLUTION  \u2014  " + be.filledSlots() + " / 9 LOADED";
        }
        // Standby appears only when no subject was found at any tier.
        return subject.isEmpty() ? "STANDBY  \u2014  LOAD THE 3x3 GRID"
                : "TRACE  " + trim(subject.getHoverName().getString().toUpperCase(), 20);
    }
    
    /**
     * Flat (lying-down) text: translated to (x, z) just above the surface and rotated to lie
     * on the face.
     */
    private static void flatText(PoseStack ms, MultiBufferSource vcp, Font tr, float x, float z, float scale,
                                        String s, int color) {
        ms.pushPose();
        // 0.005 is above the highest surface mark (ZP_TOP lifts 0.0032), so the text is not
        // covered.
        ms.translate(x, 0.005f, z); // a hair above the surface (no z-fight)
        // Font y runs down the glyphs; after this turn it runs along world +z.
        ms.mulPose(Axis.XP.rotationDegrees(90f)); // lay the glyphs onto the face
        ms.scale(scale, scale, scale);
        tr.drawInBatch(s, 0, 0, color, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 15728880);
        ms.popPose();
    }
    
    /**
     * Upright billboard text: caller has already rotated to the camera;
     * the negative-y scale flips the font's downward y axis upright.
     */
    private static void upText(PoseStack ms, MultiBufferSource vcp, Font tr, float x, float y, float scale,
                               String s, int color) {
        ms.pushPose();
        ms.translate(x, y, 0f);
        ms.scale(scale, -scale, scale);
        tr.drawInBatch(s, 0, 0, color, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 15728880);
        ms.popPose();
    }
    
    // ==================== helpers ====================
    
    private static ItemStack firstLoaded(HoloMatBlockEntity be) {
        for (int i = 0; i < HoloMatBlockEntity.SLOTS; i++) if (!be.getItem(i).isEmpty()) return be.getItem(i);
        return ItemStack.EMPTY;
    }
    
    /** Idle projector: the item held by the nearest player within TRACE_DIST (main hand, else off hand). */
    private static ItemStack traced(Level w, BlockPos at) {
        Player p = w.getNearestPlayer(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, TRACE_DIST, false);
        if (p == null) return ItemStack.EMPTY;
        ItemStack st = p.getMainHandItem();
        // The off hand is used only if the main hand is empty. If both are empty the result is
        // empty, and the mat shows standby.
        return st.isEmpty() ? p.getOffhandItem() : st;
    }
    
    private static void q(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                          float[] c, float a) {
        WorldPanel.quad(b, m, x0, y0, x1, y1, z, c[0], c[1], c[2], a);
    }
    
    private static void ring(BufferBuilder b, Matrix4f m, float cx, float cy, float rIn, float rOut, int segs,
                             float z, float[] c, float a) {
        arcSeg(b, m, cx, cy, rIn, rOut, 0, 360, segs, z, c, a);
    }
    
    private static void arcSeg(BufferBuilder b, Matrix4f m, float cx, float cy, float rIn, float rOut,
                               float d0, float d1, int segs, float z, float[] c, float a) {
        // Degrees per segment; the output ring's 40 segments give 9° each.
        float step = (d1 - d0) / segs;
        for (int i = 0; i < segs; i++) {
            float a0 = (d0 + step * i) * Mth.DEG_TO_RAD, a1 = a0 + step * Mth.DEG_TO_RAD;
            float s0 = Mth.sin(a0), c0 = Mth.cos(a0), s1 = Mth.sin(a1), c1 = Mth.cos(a1);
            b.addVertex(m, cx + s0 * rIn, cy + c0 * rIn, z).setColor(c[0], c[1], c[2], a);
            b.addVertex(m, cx + s0 * rOut, cy + c0 * rOut, z).setColor(c[0], c[1], c[2], a);
            b.addVertex(m, cx + s1 * rOut, cy + c1 * rOut, z).setColor(c[0], c[1], c[2], a);
            b.addVertex(m, cx + s1 * rIn, cy + c1 * rIn, z).setColor(c[0], c[1], c[2], a);
        }
    }
    
    private static float hash01(BlockPos p, int salt) {
        int h = p.getX() * 374761393 + p.getY() * 668265263 + p.getZ() * 1274126177 + salt;
        h = (h ^ (h >>> 13)) * -2048144789;
        h ^= h >>> 16;
        // The low 16 bits over 65536 give 0 to 65535/65536, never 1.0. The int multiplications
        // wrap on overflow as part of the mixing.
        return (h & 0xffff) / 65536f;
    }
    
    private static String trim(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }
    
    /** The projection extends above the block, so it must keep rendering even when the
     *  block's own bounds are off-screen. */
    @Override
    public boolean shouldRenderOffScreen(HoloMatBlockEntity be) {
        return true;
    }

    /**
     * Matches RANGE, the same cutoff render() checks against the player's distance.
     */
    public int getViewDistance() { return (int) RANGE; }
}
