package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WorldPanel {
    private WorldPanel() {}

    private record Panel(double x, double y, double z, float yaw) {}

    private static final List<Panel> PANELS = new ArrayList<>();
    private static final float W = 1.6f, H = 1.0f;
    private static final float CW = 0.74f, CH = 0.54f;

    private static final int SAT_N = 44;
    private static final float SAT_R = 2.35f;
    private static final float SAT_DEPTH = 1.3f;
    private static final int SAT_TEXT = 5;
    private static final int SAT_HOT = 4;
    private static final float D = 0.025f;

    public static String place(Minecraft mc) {
        if (mc.player == null) return "world not loaded";
        // At most four panels are kept. A fifth placement drops the oldest, so the count shown
        // never exceeds 4.
        if (PANELS.size() >= 4) PANELS.remove(0);
        // The anchor sits 2.2 blocks out along the view direction from the eyes.
        Vec3 p = mc.player.getEyePosition().add(mc.player.getViewVector(1f).scale(2.2));
        // The placement yaw is stored, so the panel keeps its orientation however the player turns
        // afterwards.
        PANELS.add(new Panel(p.x, p.y, p.z, mc.player.getYRot()));
        return "GLASS PANEL deployed (" + PANELS.size() + "/4)";
    }

    public static String clearAll() {
        int n = PANELS.size();
        PANELS.clear();
        return "GLASS PANEL cleared (" + n + ")";
    }

    /**
     * True when the spot a side surface would occupy is open: its block has no collision shape,
     * and a collider ray from the anchor to that spot meets no block. Fluids are ignored. Needs
     * mc.level to be non-null.
     */
    private static boolean clear(Minecraft mc, double ax, double ay, double az,
                                 float yawDeg, float lx, float ly, float lz) {
        // Rotates the local offset (lx, lz) about +Y by yawDeg, the same rotation Axis.YP applies.
        // Example: yaw 90 and offset (-1.7, 0.14) give wx = ax + 0.14 and wz = az + 1.7.
        double th = Math.toRadians(yawDeg);
        double c = Math.cos(th), s = Math.sin(th);
        double wx = ax + (lx * c + lz * s);
        double wy = ay + ly;
        double wz = az + (-lx * s + lz * c);
        BlockPos p = BlockPos.containing(wx, wy, wz);
        BlockState st = mc.level.getBlockState(p);
        // A non-air block with an empty collision shape still counts as open.
        if (!st.isAir() && !st.getCollisionShape(mc.level, p).isEmpty()) return false;
        BlockHitResult rc = mc.level.clip(new ClipContext(
                new Vec3(ax, ay, az), new Vec3(wx, wy, wz),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // A null clip result counts as unobstructed.
        return rc == null || rc.getType() != HitResult.Type.BLOCK;
    }

    public static void renderWorld(WorldRenderContext ctx) {
        // While Palette reports offline nothing is drawn, but placed panels stay in the list.
        if (PANELS.isEmpty() || !Palette.isOnline()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        if (pl == null || mc.level == null) return;

        Vec3 cam = ctx.camera().getPosition();
        PoseStack ms = ctx.matrixStack();
        // Ticks plus partial tick, so animations move smoothly between ticks.
        float clock = pl.tickCount + ctx.tickCounter().getGameTimeDeltaPartialTick(true);

        for (Panel p : PANELS) {
            ms.pushPose();
            // The offset is taken from the camera position, so the panel stays fixed in the world
            // as the camera moves.
            ms.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
            // turn the panel to face back along the yaw the player had when placing it
            ms.mulPose(Axis.YP.rotationDegrees(-p.yaw + 180f));
            // The yaw given for probing must equal the rotation applied just above, so that
            // clear() maps local offsets to the same world points the pose stack draws at.
            drawPanel(ms, ctx.consumers(), mc, clock, p.x, p.y, p.z, -p.yaw + 180f);
            ms.popPose();
        }
    }

    /**
     * Draws the panel layout into an already-transformed PoseStack, centered
     * at the pivot with +Y up, without probing the world for walls.
     */
    public static void drawPanel(PoseStack ms, MultiBufferSource vcp, Minecraft mc, float clock) {
        // A NaN anchor turns the wall probe off, so all three side panes always draw.
        drawPanel(ms, vcp, mc, clock, Double.NaN, 0, 0, 0f);
    }
    /**
     * World-anchored variant: when (ax,ay,az,yawDeg) describe the panel's
     * world position/orientation, each OFF-AXIS surface is dropped if a ray
     * from the panel body to where that surface sits is blocked. Passing
     * Double.NaN for ax skips the probe.
     */
    public static void drawPanel(PoseStack ms, MultiBufferSource vcp, Minecraft mc, float clock,
                                 double ax, double ay, double az, float yawDeg) {
        LocalPlayer pl = mc.player;
        if (pl == null || mc.level == null) return;

        RenderSystem.enableDepthTest();

        // Off-axis surfaces fly outward into open world: drop them where a
        // ray from the panel body says they would meet a wall. Local-frame
        // axes mapped to the panel's yaw (rotation about +Y).
        boolean probe = !Double.isNaN(ax);
        // Each probe offset must equal the translate of the matching side pane below, or the wall
        // check tests a different spot from where the pane is drawn; change both together.
        boolean okLeft  = !probe || clear(mc, ax, ay, az, yawDeg, -1.7f, 0.12f, 0.14f);
        boolean okRight = !probe || clear(mc, ax, ay, az, yawDeg, 1.22f, 0.10f, 0.10f);
        boolean okLower = !probe || clear(mc, ax, ay, az, yawDeg, -1.26f, -0.38880002f, 0.07f);

        // Only living monsters within 24 blocks of the player's box count. List order decides
        // which three contacts the threat pane shows.
        List<Monster> hostiles = mc.level.getEntitiesOfClass(Monster.class,
                pl.getBoundingBox().inflate(24.0), Monster::isAlive);
        // Day ticks wrap at 24000, and tick 0 reads as 06:00. Example: time 13500 gives hour (13 +
        // 6) % 24 = 19 and minute 500 * 60 / 1000 = 30, shown as "19:30".
        long time = mc.level.getDayTime() % 24000L;
        String tStr = String.format("%02d:%02d", (int)((time / 1000L + 6L) % 24L), (int)((time % 1000L) * 60L / 1000L));

        // anchor center
        pane(ms, W, H, 0.30f, clock, true);
        // Width 1.44 is W minus 0.16, which leaves a 0.08 margin on each side of the centre pane.
        text(ms, vcp, mc.font, -0.72f, 0.4f, 0.011f, 1.44f, new String[][] {
                {"VX GLASS PANEL", "ice"},
                {"TIME  " + tStr, "ink"},
                {String.format("POS   %d / %d / %d", (int) pl.getX(), (int) pl.getY(), (int) pl.getZ()), "ink"},
                {String.format("HP    %.0f / %.0f", pl.getHealth(), pl.getMaxHealth()), "ink"},
                {"HOSTILES  " + hostiles.size(), hostiles.isEmpty() ? "ink" : "hot"}
        });

        // STORAGE — swings out to the left, turned in.
        if (okLeft) {
        ms.pushPose();
        ms.translate(-1.7f, 0.12f, 0.14f);
        ms.mulPose(Axis.YP.rotationDegrees(22f));
        pane(ms, CW, CH, 0.26f, clock, false);
        String[][] inv = chestRows(mc);
        text(ms, vcp, mc.font, -CW / 2f + 0.04f, CH / 2f - 0.07f, 0.0095f, CW - 0.08f, inv);
        ms.popPose();
        }

        // THREAT — swings out to the right. A red marker shows while any
        // hostile is in range, followed by up to three contacts.
        if (okRight) {
        ms.pushPose();
        ms.translate(1.22f, 0.10f, 0.10f);
        ms.mulPose(Axis.YP.rotationDegrees(-16f));
        pane(ms, CW, CH, 0.26f, clock, false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();
        if (!hostiles.isEmpty()) {
            // Thin red strip 0.008 wide just inside the pane's left edge, beside the header row.
            quad(b, m, -CW / 2f + 0.018f, CH / 2f - 0.135f, -CW / 2f + 0.026f, CH / 2f - 0.068f, 0.85f, 0.2f, 0.15f, 0.8f);
        }
        Draw.flush(b);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // One header row plus at most three contacts. When there are no contacts, this array is
        // replaced below.
        String[][] rows2 = new String[Math.min(3, hostiles.size()) + 1][];
        rows2[0] = new String[]{"THREAT DATA", "white"};
        for (int i = 0; i < rows2.length - 1; i++) {
            Monster h = hostiles.get(i);
            rows2[i + 1] = new String[]{String.format("%s  %.0fM", Palette.entityName(h), h.distanceTo(pl)), "hot"};
        }
        if (hostiles.isEmpty()) rows2 = new String[][]{{"THREAT DATA", "white"}, {"NO CONTACTS", "ink"}};
        text(ms, vcp, mc.font, -CW / 2f + 0.04f, CH / 2f - 0.07f, 0.0095f, CW - 0.08f, rows2);
        ms.popPose();
        }

        // SYSTEM BARS — lower left, turned in.
        if (okLower) {
        ms.pushPose();
        ms.translate(-1.26f, -0.38880002f, 0.07f);
        ms.mulPose(Axis.YP.rotationDegrees(14f));
        float sw2 = CW, sh2 = CH;
        pane(ms, sw2, sh2, 0.24f, clock, false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();
        // Bars start 0.12 below the top and step down 0.075. With CH 0.54 they sit at 0.15, 0.075,
        // 0 and -0.075.
        float by0 = sh2 / 2f - 0.12f;
        // Fill fractions: health and food over 20 are used unclamped, armor over 20 is clamped to
        // 0..1, and flying is 1 or 0.
        float[] vals = {
                pl.getHealth() / pl.getMaxHealth(),
                pl.getFoodData().getFoodLevel() / 20f,
                Mth.clamp(pl.getArmorValue() / 20f, 0f, 1f),
                pl.getAbilities().flying ? 1f : 0f
        };
        float[] icf = Palette.iceF();
        float[] dim = Palette.iceScaledF(0.7f, 0.55f, 0.55f);
        for (int i = 0; i < 4; i++) {
            float by = by0 - i * 0.075f;
            quad(b, m, -sw2 / 2f + 0.05f, by, sw2 / 2f - 0.05f, by + 0.018f, dim[0], dim[1], dim[2], 0.35f);
            // The fill grows from the left edge across a track of sw2 - 0.10. Example: half health
            // fills 0.32 of 0.64.
            quad(b, m, -sw2 / 2f + 0.05f, by, -sw2 / 2f + 0.05f + (sw2 - 0.10f) * vals[i], by + 0.018f, icf[0], icf[1], icf[2], 0.85f);
        }
        Draw.flush(b);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        text(ms, vcp, mc.font, -sw2 / 2f + 0.04f, sh2 / 2f - 0.06f, 0.0085f, new String[][] {{"SYS", "ice"}});
        ms.popPose();
        }
    }

    /** Rows for the storage pane: a header, the container count and up to
     *  five name lines taken from the scanned containers. */
    private static String[][] chestRows(Minecraft mc) {
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"NEARBY STORAGE", "white"});
        List<RoomScan.Tag> ts = RoomScan.storageTags();
        // With no scanned containers, only the header and this line are returned.
        if (ts.isEmpty()) { out.add(new String[]{"NO CONTAINERS \u00b7 12M", "ink"}); return out.toArray(new String[0][]); }
        // The plural S appears only for more than one container.
        out.add(new String[]{ts.size() + " CONTAINER" + (ts.size() > 1 ? "S" : ""), "ice"});
        int shown = 0;
        for (RoomScan.Tag t : ts)
            for (String[] l : t.lines())
                if ("white".equals(l[1]) && shown < 5) { out.add(new String[]{l[0], "ink"}); shown++; }
        return out.toArray(new String[0][]);
    }

    /** A mechanical arm holding the panel: a mount plate, an upper segment,
     *  a joint, a lower segment with a crossbar, and a light pulse that runs
     *  along the lower segment. Drawn slightly behind the pane. */
    private static void arm(PoseStack ms, float clock) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();
        int ic = 0x8FD8FF;
        // Unpacks 0xRRGGBB into 0..1 channels.
        float cr = ((ic >>> 16) & 0xFF) / 255f, cg = ((ic >>> 8) & 0xFF) / 255f, cb = (ic & 0xFF) / 255f;
        float mr = 0.34f, mg = 0.37f, mb = 0.40f, ma = 0.95f;
        ms.pushPose();
        // Sits behind the back plate (at -D), so the arm stays behind the pane.
        ms.translate(0, 0, -0.055000003f);
        m = ms.last().pose();
        final float vp = 0.13f;
        quad(b, m, -vp, -0.4f - vp, vp, -0.4f + vp, -0.012f, 0.26f, 0.29f, 0.32f, ma);  // mount plate
        float ex = 0f, ey = -0.76f;
        bar(b, m, 0, -0.4f, ex, ey, 0.030f, mr, mg, mb, ma);                   // upper segment
        quad(b, m, ex - 0.048f, ey - 0.048f, ex + 0.048f, ey + 0.048f, 0f, 0.22f, 0.25f, 0.28f, ma); // joint
        // lower segment and crossbar
        float fy = ey - 0.42f;
        bar(b, m, ex, ey, ex, fy, 0.026f, mr * 0.92f, mg * 0.92f, mb * 0.92f, ma);
        bar(b, m, ex - 0.20f, fy, ex + 0.20f, fy, 0.026f, 0.20f, 0.22f, 0.25f, ma);
        // pulse travelling up the lower segment, brightest halfway
        float t = (clock * 0.01f) % 1f;
        float ly = fy + (ey - fy) * t;
        quad(b, m, ex - 0.012f, ly, ex + 0.012f, ly + 0.050f, 0.028f, cr, cg, cb, 0.55f * (1f - Math.abs(t - 0.5f) * 2f) + 0.10f);
        Draw.flush(b);
        ms.popPose();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** SAT_N small panes scattered around an ellipse behind the panel, with
     *  depth, size, tilt and fade taken from a fixed per-index hash so the
     *  layout stays the same between frames. Every eighth near one carries
     *  a few lines of text. */
    private static void satellites(PoseStack ms, MultiBufferSource vcp, Minecraft mc, float clock) {
        for (int i = 0; i < SAT_N; i++) {
            float r1 = hash(i, 11), r2 = hash(i, 23), r3 = hash(i, 37), r4 = hash(i, 53);
            float d = r1 * r1;                                       // squared: biased toward near
            // Evenly spaced around the full circle, each jittered by up to ±0.21 rad.
            float ang = (float) (Math.PI * 2 * i / SAT_N) + (r2 - 0.5f) * 0.42f;
            float rad = SAT_R * (0.42f + 0.58f * r3);                // fill the ellipse
            float x = (float) Math.cos(ang) * rad;
            // The 0.52 factor flattens the ring into an ellipse.
            float y = (float) Math.sin(ang) * rad * 0.52f + (r4 - 0.5f) * 0.30f;
            // Depth runs from -0.06 down to -1.36.
            float z = -SAT_DEPTH * d - 0.06f;
            float sc = (0.30f + 0.70f * r2) * (1f - 0.45f * d);      // smaller when deeper
            float w = CW * sc, h = CH * sc;
            float a = 0.26f * (1f - 0.72f * d);                      // fainter when deeper

            ms.pushPose();
            ms.translate(x, y, z);
            ms.mulPose(Axis.YP.rotationDegrees((r3 - 0.5f) * 34f));
            ms.mulPose(Axis.XP.rotationDegrees((r4 - 0.5f) * 12f));
            pane(ms, w, h, a, clock, false);
            // text only on every eighth pane, and only the nearer ones
            if (i % 8 == 0 && d < 0.34f)
                text(ms, vcp, mc.font, -w / 2f + 0.03f, h / 2f - 0.05f, 0.0072f * sc / 0.6f, w - 0.06f, satRows(i));
            ms.popPose();
        }
    }

    /** Three text rows for a satellite pane, derived from its index: every
     *  third group of SAT_N / SAT_HOT indices shows a warning. */
    private static String[][] satRows(int i) {
        // SAT_N / SAT_HOT is 11, so indices fall into groups of 11. Groups 0 and 3 (indices 0–10
        // and 33–43) show the warning rows. Math.max stops a division by zero if SAT_HOT ever
        // exceeds SAT_N.
        boolean hot = (i / Math.max(1, SAT_N / SAT_HOT)) % 3 == 0;
        String[][] mono = {{"DIAGNOSTIC", "ice"}, {"CH " + (i * 7 % 89 + 10), "ink"}, {"NOMINAL", "ink"}};
        String[][] warn = {{"ANOMALY", "hot"}, {"SEQ " + (i * 13 % 47 + 3), "hot"}, {"REVIEW", "ink"}};
        return hot ? warn : mono;
    }

    /**
     * Deterministic value in 0..1 from index and salt. Int overflow wraps in Java, so the result
     * is the same every frame.
     */
    private static float hash(int i, int salt) {
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    /**
     * One glass pane of size w x h at the current pose: front and back
     * plates, inset gradient ribbons, depth edges, a fresnel-driven sheen,
     * rim hairlines and, for the primary pane, corner marks and a scan line.
     * The glass argument is not used.
     */
    private static void pane(PoseStack ms, float w, float h, float glass, float clock, boolean primary) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes stay off while the translucent glass is drawn, so the panes do not hide
        // what is drawn after them. They are turned back on at the end of this method.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();

        float hw = w / 2f, hh = h / 2f;
        float t = 0.008f;
        int ic = Palette.themeIce();
        float cr = ((ic >>> 16) & 0xFF) / 255f, cg = ((ic >>> 8) & 0xFF) / 255f, cb = (ic & 0xFF) / 255f;
        // Text is drawn at D + 0.004, just in front of the front plate.
        float dz = D;  // half depth: plates sit at +dz and -dz

        // Fresnel term: edges and sheen brighten when the pane is seen at a
        // grazing angle.
        float fres = fresnel(ms);
        float f2 = fres * fres;
        float lift = 1f + 0.85f * f2;

        // Front and back plates, then inset ribbons fading in from each edge.
        plate(b, m, hw, hh, +dz, 0.040f, 0.070f, 0.090f, 0.100f);   // front face
        plate(b, m, hw, hh, -dz, 0.030f, 0.055f, 0.075f, 0.070f);   // back face
        // Ribbon width is capped at 0.10 or 30% of the smaller half-size. A CW × CH pane gets
        // 0.081.
        float ins = Math.min(0.10f, Math.min(hw, hh) * 0.30f);
        float ia = 0.15f;
        // The 0.0002 lift keeps the ribbons off the front plate's depth, avoiding z-fighting.
        gradY(b, m, -hw, hh - ins, hw, hh, +dz + 0.0002f, 0.05f, 0.08f, 0.11f, 0f, ia);
        gradY(b, m, -hw, -hh, hw, -hh + ins, +dz + 0.0002f, 0.05f, 0.08f, 0.11f, ia * 0.45f, 0f);
        gradX(b, m, -hw, -hh, -hw + ins, hh, +dz + 0.0002f, 0.05f, 0.08f, 0.11f, ia * 0.60f, 0f);
        gradX(b, m, hw - ins, -hh, hw, hh, +dz + 0.0002f, 0.05f, 0.08f, 0.11f, 0f, ia * 0.60f);

        // Depth edges along the four borders, top brightest.
        edge(b, m, -hw, hh, hw, hh, dz, cr, cg, cb, Math.min(1f, 0.55f * lift));
        edge(b, m, -hw, -hh, hw, -hh, dz, cr * 0.7f, cg * 0.7f, cb * 0.7f, Math.min(1f, 0.45f * lift));
        edge(b, m, -hw, -hh, -hw, hh, dz, cr * 0.8f, cg * 0.8f, cb * 0.8f, Math.min(1f, 0.42f * lift));
        edge(b, m, hw, -hh, hw, hh, dz, cr * 0.8f, cg * 0.8f, cb * 0.8f, Math.min(1f, 0.42f * lift));

        // Diagonal white sheen across the face, only visible at grazing angles.
        float sh = 0.16f * f2;
        // Skips the sheen when it would be nearly invisible, at close to face-on angles.
        if (sh > 0.002f) {
            b.addVertex(m, -hw, hh, dz + 0.0005f).setColor(1f, 1f, 1f, sh);
            b.addVertex(m, -hw * 0.1f, hh, dz + 0.0005f).setColor(1f, 1f, 1f, sh * 0.22f);
            b.addVertex(m, hw * 0.35f, -hh, dz + 0.0005f).setColor(1f, 1f, 1f, 0f);
            b.addVertex(m, -hw * 0.55f, -hh, dz + 0.0005f).setColor(1f, 1f, 1f, sh * 0.36f);
        }

        // Thin rim lines along the face edges.
        quad(b, m, -hw, hh - t * 0.5f, hw, hh, cr, cg, cb, Math.min(1f, 0.62f * lift));        // top crest
        quad(b, m, -hw, -hh, hw, -hh + t * 0.5f, cr, cg, cb, Math.min(1f, 0.40f * lift));      // bottom rim
        quad(b, m, -hw, -hh, -hw + t * 0.5f, hh, cr, cg, cb, Math.min(1f, 0.34f * lift));      // left rim
        quad(b, m, hw - t * 0.5f, -hh, hw, hh, cr, cg, cb, Math.min(1f, 0.34f * lift));        // right rim

        if (primary) {
            float lo = 0.05f, ll = 0.14f;
            // Marks go only on two opposite corners, just outside the pane by lo.
            corner(b, m, -hw - lo, +hh + lo, ll, t, +1, -1);   // top-left
            corner(b, m, +hw + lo, -hh - lo, ll, t, -1, +1);   // bottom-right

            // Scan line moving down the pane.
            float sy = hh - ((clock * 0.004f) % 1f) * h;
            quad(b, m, -hw, sy - 0.002f, hw, sy + 0.002f, cr, cg, cb, 0.20f);
        }

        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Draws rows at the given scale without a width limit. */
    private static void text(PoseStack ms, MultiBufferSource vcp, Font tr,
                             float x, float y, float scale, String[][] rows) {
        text(ms, vcp, tr, x, y, scale, Float.MAX_VALUE, rows);
    }

    /** Fit-to-width variant: the scale shrinks so the widest row fits
     *  within maxW. */
    private static void text(PoseStack ms, MultiBufferSource vcp, Font tr,
                             float x, float y, float scale, float maxW, String[][] rows) {
        // Starting at 1 keeps the division above zero when rows are empty or all blank.
        int widest = 1;
        for (String[] r : rows) widest = Math.max(widest, tr.width(r[0]));
        // The scale only ever shrinks, never grows. Example: a widest row of 100 font units with
        // maxW 0.66 turns scale 0.0095 into 0.0066.
        float fit = Math.min(scale, maxW / widest);
        // Draw on whichever side of the pane actually faces the camera.
        drawRows(ms, vcp, tr, x, y, fit, rows, !facingCamera(ms));
    }

    /** True when the view-space-local +Z face points at the camera. The face
     *  normal is (0,0,1) in local; we transform it by the pose and dot it
     *  against the direction to the origin (the camera) in view space. */
    private static boolean facingCamera(PoseStack ms) {
        Matrix4f m = ms.last().pose();
        Vector3f o = m.transformPosition(new Vector3f(0, 0, 0));
        Vector3f f = m.transformPosition(new Vector3f(0, 0, 1));
        float nx = f.x - o.x, ny = f.y - o.y, nz = f.z - o.z;
        float tx = -o.x, ty = -o.y, tz = -o.z; // direction to camera from pane
        return nx * tx + ny * ty + nz * tz > 0f;
    }

    /** Draws rows top-down from (x, y), 13 font units apart, colored by
     *  their tag; back turns them around to the rear face. */
    private static void drawRows(PoseStack ms, MultiBufferSource vcp, Font tr,
                                 float x, float y, float scale, String[][] rows, boolean back) {
        ms.pushPose();
        // The half-turn about Y moves the text to the rear face and mirrors x. The +D translate
        // after it then lands just behind the back plate, so the text reads correctly from behind.
        if (back) {
            ms.mulPose(Axis.YP.rotationDegrees(180f));
        }
        ms.translate(x, y, D + 0.004f);
        // Y is negated because font coordinates grow downward.
        ms.scale(scale, -scale, scale);
        Matrix4f tm = ms.last().pose();
        int yy = 0;
        for (String[] r : rows) {
            int col = switch (r[1]) {
                // Theme RGB values get a fixed alpha byte; "hot" is a fixed opaque ARGB.
                case "ice" -> 0xE8000000 | Palette.themeIce();
                case "hot" -> 0xFFFF8A50;
                case "white" -> 0xFF000000 | Palette.themeInk1();
                default -> 0xCC000000 | Palette.themeInk2();
            };
            // Full-bright packed light, so world lighting does not darken the text.
            tr.drawInBatch(r[0], 0, yy, col, false, tm, vcp,
                    Font.DisplayMode.NORMAL, 0, 0x00F000F0);
            yy += 13;
        }
        ms.popPose();
    }

    // ---- geometry ----

    static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                             float r, float g, float bl, float a) {
        quad(b, m, x0, y0, x1, y1, 0f, r, g, bl, a);
    }

    static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                             float z, float r, float g, float bl, float a) {
        b.addVertex(m, x0, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, z).setColor(r, g, bl, a);
        b.addVertex(m, x0, y1, z).setColor(r, g, bl, a);
    }

    /** Quad along the segment (x0,y0)-(x1,y1), extruded through depth -d..d. */
    static void edge(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                             float d, float r, float g, float bl, float a) {
        b.addVertex(m, x0, y0, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, d).setColor(r, g, bl, a);
        b.addVertex(m, x0, y0, d).setColor(r, g, bl, a);
    }

    /** Segment (x0,y0)-(x1,y1) of half-width w, drawn as a box ±w deep:
     *  front and back faces plus two side walls. */
    static void bar(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                            float w, float r, float g, float bl, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Zero-length segments are skipped to avoid dividing by zero.
        if (len < 1e-5f) return;
        // Perpendicular to the segment, with length w.
        float nx = -dy / len * w, ny = dx / len * w;  // normal, in-plane
        float[] zs = {-w, +w};
        for (float z : zs) {
            b.addVertex(m, x0 - nx, y0 - ny, z).setColor(r, g, bl, a);
            b.addVertex(m, x1 - nx, y1 - ny, z).setColor(r, g, bl, a);
            b.addVertex(m, x1 + nx, y1 + ny, z).setColor(r, g, bl, a);
            b.addVertex(m, x0 + nx, y0 + ny, z).setColor(r, g, bl, a);
        }
        for (int k = 0; k < 2; k++) {
            float sx = k == 0 ? -nx : nx, sy = k == 0 ? -ny : ny;
            b.addVertex(m, x0 + sx, y0 + sy, -w).setColor(r, g, bl, a * 0.82f);
            b.addVertex(m, x1 + sx, y1 + sy, -w).setColor(r, g, bl, a * 0.82f);
            b.addVertex(m, x1 + sx, y1 + sy, +w).setColor(r, g, bl, a * 0.82f);
            b.addVertex(m, x0 + sx, y0 + sy, +w).setColor(r, g, bl, a * 0.82f);
        }
    }

    /**
     * L-shaped mark from (x, y): a horizontal bar toward dx and a vertical bar toward dy.
     */
    private static void corner(BufferBuilder b, Matrix4f m, float x, float y, float len, float t, int dx, int dy) {
        float[] icf = Palette.iceF();
        quad(b, m, x, y - t / 2, x + dx * len, y + t / 2, icf[0], icf[1], icf[2], 0.80f);
        quad(b, m, x - t / 2, y, x + t / 2, y + dy * len, icf[0], icf[1], icf[2], 0.80f);
    }

    /**
     * View fresnel of the pane's +Z face: 0 = face-on, 1 = grazing. The face
     * normal is derived from the pose itself (local +Z through the matrix
     * minus the transformed origin) and dotted against the to-origin view
     * vector.
     */
    private static float fresnel(PoseStack ms) {
        Matrix4f m = ms.last().pose();
        Vector3f o = m.transformPosition(new Vector3f(0, 0, 0));
        Vector3f f = m.transformPosition(new Vector3f(0, 0, 1));
        float nx = f.x - o.x, ny = f.y - o.y, nz = f.z - o.z;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float vl = (float) Math.sqrt(o.x * o.x + o.y * o.y + o.z * o.z);
        // A degenerate pose, or a pane sitting exactly at the camera, counts as face-on.
        if (nl < 1e-5f || vl < 1e-5f) return 0f;
        // d is the cosine between the face normal and the view direction. Taking its absolute
        // value makes the back face behave like the front. Example: 60° off-normal gives d = 0.5,
        // fres 0.5, f2 0.25, lift 1.2125.
        float d = (nx * (-o.x) + ny * (-o.y) + nz * (-o.z)) / (nl * vl);
        return Mth.clamp(1f - Math.abs(d), 0f, 1f);
    }

    /** Full face plate at depth z, with slightly varied alpha per corner. */
    private static void plate(BufferBuilder b, Matrix4f m, float hw, float hh, float z,
                              float r, float g, float bl, float a) {
        b.addVertex(m, -hw, -hh, z).setColor(r, g, bl, a * 0.94f);
        b.addVertex(m, hw, -hh, z).setColor(r, g, bl, a * 1.05f);
        b.addVertex(m, hw, hh, z).setColor(r, g, bl, a * 0.92f);
        b.addVertex(m, -hw, hh, z).setColor(r, g, bl, a * 1.08f);
    }

    /** Alpha varies with Y (a0 at y0, a1 at y1) — recessed edge ribbons. */
    private static void gradY(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                              float z, float r, float g, float bl, float a0, float a1) {
        b.addVertex(m, x0, y0, z).setColor(r, g, bl, a0);
        b.addVertex(m, x1, y0, z).setColor(r, g, bl, a0);
        b.addVertex(m, x1, y1, z).setColor(r, g, bl, a1);
        b.addVertex(m, x0, y1, z).setColor(r, g, bl, a1);
    }

    /** Alpha varies with X (a0 at x0, a1 at x1) — recessed side ribbons. */
    private static void gradX(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                              float z, float r, float g, float bl, float a0, float a1) {
        b.addVertex(m, x0, y0, z).setColor(r, g, bl, a0);
        b.addVertex(m, x1, y0, z).setColor(r, g, bl, a1);
        b.addVertex(m, x1, y1, z).setColor(r, g, bl, a1);
        b.addVertex(m, x0, y1, z).setColor(r, g, bl, a0);
    }
}
