/*
 * Draws a surveillance monitor block entity as a floating screen showing a nearby camera's feed,
 * but only within RANGE blocks of the player. Each monitor's camera link lives in a static map
 * keyed by packed position, and the map is emptied when the level object changes. render rescans
 * for the nearest camera every SCAN_EVERY game ticks, positions the pose, then draws glass, then
 * content, then claims the screen area. content chooses between a live frame, a held last frame, a
 * waiting message or a no-camera message, and builds a status footer. linkedCamera exposes the
 * cached link to other code.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import org.joml.Matrix4f;

import technologies.next.items.ServoArmBlockEntity;
import technologies.next.items.SurveillanceMonitorBlock;
import technologies.next.items.SurveillanceMonitorBlockEntity;
import technologies.next.items.VectorItems;

public class SurveillanceMonitorRenderer implements BlockEntityRenderer<SurveillanceMonitorBlockEntity> {

    /**
     * Screen width and height in block units. Drawing uses half of each, 0.675 by 0.375, around
     * the centre.
     */
    private static final float SW = 1.35f;
    private static final float SH = 0.75f;
    private static final float HT = 0.012f;
    /**
     * Ascending z offsets keep the layers apart: glass, image, overlay bars (0.017 to 0.018),
     * rules, then text.
     */
    private static final float Z_GLASS = 0.0135f;
    private static final float Z_IMG = 0.016f;
    private static final float Z_RULE = 0.019000001f;
    private static final float Z_TEXT = 0.023f;
    private static final float MARGIN = 0.040f;
    private static final float TXT = 0.0052f;
    private static final float LINE = 11f;
    /**
     * Compared against squared block distance, so the cutoff is 1600.
     */
    private static final int RANGE = 40;

    /**
     * Camera search radius. It also appears in the no-camera hint and the footer text.
     */
    private static final int LINK_R = 24;

    private static final int SCAN_EVERY = 10;

    /**
     * Screen depth from the block centre in block units. For a frontZ of 2.0 it would be (8 - 1.8)
     * / 16 = 0.3875.
     */
    private static float cz(AttachFace face) {
        return (8.0f - (SurveillanceMonitorBlock.frontZ(face) - 0.2f)) / 16.0f;
    }

    // Per-monitor camera link, rescanned every SCAN_EVERY ticks; lastCam keeps the last camera seen.
    private static final class Link { BlockPos cam; long scanAt; boolean scanned; BlockPos lastCam; }

    private static final Map<Long, Link> LINKS = new HashMap<>();
    /**
     * A weak reference lets an old level be collected, and the identity comparison in link()
     * detects a level switch.
     */
    private static WeakReference<Level> linkWorld = new WeakReference<>(null);
    /**
     * Static, so only the first successful link in the session is logged.
     */
    private static boolean linkLogOnce;

    /**
     * Once the map exceeds 64 entries, it drops entries whose last scan is over 1200 game ticks
     * old. Never-scanned entries are kept. It then returns the existing or a new entry.
     */
    private static Link link(Level level, BlockPos pos) {
        if (linkWorld.get() != level) {
            LINKS.clear();
            linkWorld = new WeakReference<>(level);
        }
        if (LINKS.size() > 64) LINKS.entrySet().removeIf(e -> e.getValue().scanned
                && level.getGameTime() - e.getValue().scanAt > 1200L);
        return LINKS.computeIfAbsent(pos.asLong(), k -> new Link());
    }


    /**
     * Prefers the cached current camera, then the last one seen. With no cached entry for this
     * level it falls back to a fresh search using the caller's range. Null arguments give null.
     */
    static BlockPos linkedCamera(Level level, BlockPos pos, int range) {
        if (level == null || pos == null) return null;
        if (linkWorld.get() == level) {
            Link l = LINKS.get(pos.asLong());
            if (l != null) {
                BlockPos c = l.cam != null ? l.cam : l.lastCam;
                if (c != null) return c;
            }
        }
        return GlassMonitorRenderer.nearestCamera(level, pos, range);
    }

    @Override
    public void render(SurveillanceMonitorBlockEntity sm, float a, PoseStack m, MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Level level = sm.getLevel();
        if (player == null || level == null) return;
        BlockPos pos = sm.getBlockPos();
        if (player.blockPosition().distSqr(pos) > (double) RANGE * RANGE) return;

        Link link = link(level, pos);
        long now = level.getGameTime();
        // The first render scans at once, and later ones rescan once 10 game ticks have passed.
        // For example, a scan at tick 100 is next repeated at tick 110 or later.
        if (!link.scanned || now - link.scanAt >= SCAN_EVERY) {
            link.scanned = true;
            link.scanAt = now;
            link.cam = GlassMonitorRenderer.nearestCamera(level, pos, LINK_R);
        }
        // lastCam is only ever overwritten with a found camera, so it survives when the camera
        // vanishes and cam becomes null.
        if (link.cam != null) {
            link.lastCam = link.cam;
            if (!linkLogOnce) {
                linkLogOnce = true;
                VectorItems.LOGGER.info("[CAM] monitor {} linked camera {}",
                        pos.toShortString(), link.cam.toShortString());
            }
        }

        BlockState state = sm.getBlockState();
        Direction dir = state.getValue(SurveillanceMonitorBlock.FACING);
        AttachFace face = state.getValue(SurveillanceMonitorBlock.FACE);
        // Animation clock in player ticks plus the partial tick, giving smooth motion between
        // ticks.
        float time = player.tickCount + a;
        int[] pal = HoloScreenDraw.palette(sm.theme());

        // Moves to the block centre, turns to the facing, then pushes out to the screen plane.
        // Everything drawn below uses screen-local coordinates.
        m.pushPose();
        m.translate(0.5, 0.5, 0.5);
        m.mulPose(Axis.YP.rotationDegrees(-dir.toYRot()));
        m.translate(0f, 0f, cz(face));
        glass(m, time, pos, pal);
        content(m, buffers, mc, level, pos, time, pal, link);
        // Called before popPose so the claim uses the same screen-space matrix as the drawing.
        claimScreen(m);
        m.popPose();
    }




    private void claimScreen(PoseStack m) {
        ScreenClaimBridge.claim(m.last().pose(), SW / 2, SH / 2, Z_TEXT);
    }

    private void glass(PoseStack m, float time, BlockPos pos, int[] pal) {
        BufferBuilder w = HoloScreenDraw.begin();
        Matrix4f pose = m.last().pose();
        float hw = SW / 2, hh = SH / 2;
        HoloScreenDraw.glass(w, pose, hw, hh, Z_GLASS, Z_GLASS, pal);

        float[] ink = HoloScreenDraw.palF(pal, 0);
        float f = 0.008f;
        HoloScreenDraw.quad(w, pose, -hw, hh - f, hw, hh, Z_RULE, ink[0], ink[1], ink[2], 0.550f);
        HoloScreenDraw.quad(w, pose, -hw, -hh, hw, -hh + f, Z_RULE, ink[0], ink[1], ink[2], 0.550f);
        HoloScreenDraw.quad(w, pose, -hw, -hh, -hw + f, hh, Z_RULE, ink[0], ink[1], ink[2], 0.550f);
        HoloScreenDraw.quad(w, pose, hw - f, -hh, hw, hh, Z_RULE, ink[0], ink[1], ink[2], 0.550f);

        // The sweep phase is (time * 0.0021 + per-position hash) mod 1, so monitors drift out of
        // step and one pass takes about 476 ticks. For example, phase 0.25 gives sy = 0.375 - 0.25
        // * 0.75 = 0.1875.
        float sy = hh - ((time * 0.0021f) + HoloScreenDraw.hash01(pos, 790263747)) % 1.0f * (hh * 2);
        HoloScreenDraw.quad(w, pose, -hw, sy - 0.0022f, hw, sy + 0.0022f, Z_RULE, ink[0], ink[1], ink[2], 0.200f);
        HoloScreenDraw.end(w);
    }

    private void content(PoseStack m, MultiBufferSource buffers, Minecraft mc, Level level,
                             BlockPos pos, float time, int[] pal, Link link) {
        HoloScreenDraw.text(m, buffers, mc.font, -0.635f, 0.335f,
                Z_TEXT, 0.003744f, 1.27f, LINE, new String[][]{{"SURVEILLANCE", "ice"}}, pal);

        // sv is set only when the current camera position holds a servo arm in camera mode.
        ServoArmBlockEntity sv = link.cam != null
                && level.getBlockEntity(link.cam) instanceof ServoArmBlockEntity s && s.isCamera() ? s : null;
        boolean rec = sv != null && sv.recording();

        // The feed falls back to the last seen camera, so a vanished camera can still show its
        // held frame.
        BlockPos feed = link.cam != null ? link.cam : link.lastCam;
        int[] px = null;
        boolean lost = false;
        // There are three cases. A recording camera shows its frame or a waiting notice. With no
        // live camera, a remembered feed's frame is shown as lost. A camera that is not recording
        // draws no image.
        if (rec) {
            px = GlassMonitorRenderer.cameraFrame(level, link.cam);
            if (px == null) {
                long age = GlassMonitorRenderer.frameAge(level, link.cam);
                // Age is in ticks and integer-divided by 20, so an age of 130 reads "LAST 6s AGO".
                // A negative age means no frame was ever taken.
                HoloScreenDraw.text(m, buffers, mc.font, -0.635f, 0.020f, Z_TEXT, TXT, 1.27f, LINE,
                        new String[][]{{"AWAITING FRAME", "hot"},
                                {age < 0 ? "SCAN NEVER RAN" : "LAST " + (age / 20) + "s AGO", "ink"}}, pal);
            }
        } else if (sv == null && feed != null) {
            px = GlassMonitorRenderer.cameraFrame(level, feed);
            lost = px != null;
        }
        int quads = 0;
        boolean tex = false;
        if (px != null) {
            Matrix4f pose = m.last().pose();
            // The image area is 1.318 by 0.718, just inside the 1.35 by 0.75 screen.
            float ix0 = -0.65900004f, ix1 = 0.65900004f;
            float iy0 = -0.359f, iy1 = 0.359f;
            // A held frame is drawn dimmer than a live one.
            float iAlpha = lost ? 0.48f : 0.85f;
            float gain = GlassMonitorRenderer.screenGain(level, pos);
            // Tries the textured path first and builds per-pixel quads only if it reports false.
            // The chosen path is recorded for this feed.
            tex = GlassMonitorRenderer.camImageTextured(pose, ix0, iy0, ix1, iy1, Z_IMG, level, feed, iAlpha, gain);
            GlassMonitorRenderer.noteCamMethod(feed, tex);
            BufferBuilder w = HoloScreenDraw.begin();
            if (!tex) {
                quads = GlassMonitorRenderer.camImage(w, pose, ix0, iy0, ix1, iy1, Z_IMG,
                        px, 1, iAlpha, gain);
            }
            // Dark bands over the image: 0.06 tall at the top and 0.03 at the bottom, behind the
            // text.
            HoloScreenDraw.quad(w, pose, ix0, iy1 - 0.06f, ix1, iy1, 0.017f,
                    0.03f, 0.05f, 0.07f, 0.400f);
            HoloScreenDraw.quad(w, pose, ix0, iy0, ix1, iy0 + 0.030f, 0.017f,
                    0.03f, 0.05f, 0.07f, 0.450f);

            float[] ink = HoloScreenDraw.palF(pal, 0);
            // Uses the same phase as the glass scan line so both sweeps move together.
            float sy = SH / 2 - ((time * 0.0021f) + HoloScreenDraw.hash01(pos, 790263747)) % 1.0f * SH;
            HoloScreenDraw.quad(w, pose, ix0, sy - 0.0022f, ix1, sy + 0.0022f, 0.017f,
                    ink[0], ink[1], ink[2], 0.160f);
            if (rec) {
                float sz = 0.016f;
                float rx = ix1 - 0.008f, ry = iy1 - 0.008f;
                // The REC square blinks on a 40-tick cycle, bright for 22 ticks. It is 0.016
                // square, inset 0.008 from the image's top-right corner.
                float lit = (time % 40.0f) < 22.0f ? 0.950f : 0.200f;
                HoloScreenDraw.quad(w, pose, rx - sz, ry - sz, rx, ry, 0.018000001f,
                        1.00f, 0.16f, 0.13f, lit);
            }
            HoloScreenDraw.end(w);
        }

        // Camera detail lines come only from the current camera. A lost feed overrides them, and
        // no lines at all falls back to the placement hint.
        String[][] spec = link.cam == null ? null : GlassMonitorRenderer.cameraLines(level, link.cam);
        if (lost) spec = new String[][]{{"SIGNAL LOST", "hot"}, {"LAST FRAME HELD", "ink"}};
        else if (spec == null)
            spec = new String[][]{{"NO CAMERA", "ink"}, {"PLACE U WITHIN " + LINK_R + "m", "ink"}};
        HoloScreenDraw.text(m, buffers, mc.font, -0.635f, 0.260f,
                Z_TEXT, TXT, 1.27f, LINE, spec, pal);

        if (lost) {
            String tag = "SIGNAL LOST";
            float s = 0.0078f;
            // Centres the large tag by starting at minus half its measured width. Its colour
            // blinks on a 30-tick cycle, hot for 18.
            float tw = HoloScreenDraw.widthOf(mc.font, tag, s);
            HoloScreenDraw.text(m, buffers, mc.font, -tw / 2f, 0.030f, Z_TEXT, s, Float.MAX_VALUE, LINE,
                    new String[][]{{tag, (time % 30f) < 18f ? "hot" : "ink"}}, pal);
        }

        String foot;
        String footPal;
        // Example footer: "CAM 10,64,-3 · REC · F12 · 4096px · TEX". The frame count is omitted
        // when negative.
        if (feed == null) { foot = "NO CAM \u00b7 SCAN " + LINK_R + "m"; footPal = "ink"; }
        else {
            StringBuilder fb = new StringBuilder("CAM ").append(feed.getX()).append(',')
                    .append(feed.getY()).append(',').append(feed.getZ());
            fb.append(rec ? " \u00b7 REC" : (sv == null ? " \u00b7 LOST" : " \u00b7 STANDBY"));
            if (px != null) {
                int f = CamRecorder.frameCount(feed);
                if (f >= 0) fb.append(" \u00b7 F").append(f);
                fb.append(" \u00b7 ").append(px.length).append("px");
                fb.append(tex ? " \u00b7 TEX" : " \u00b7 QUAD " + quads + "q");
            } else {
                long age = GlassMonitorRenderer.frameAge(level, feed);
                fb.append(age < 0 ? " \u00b7 NO FRAME EVER" : " \u00b7 NO FRAME " + (age / 20) + "s");
            }
            foot = fb.toString();
            // Ice colour when an image is shown, hot colour otherwise.
            footPal = px != null ? "ice" : "hot";
        }
        HoloScreenDraw.text(m, buffers, mc.font, -0.635f, -0.33900002f,
                Z_TEXT, 0.002912f, 1.27f, LINE, new String[][]{{foot, footPal}}, pal);
    }

    /**
     * The 1.35-wide screen reaches past the block's own cell, so it keeps rendering when that cell
     * is off-screen.
     */
    @Override
    public boolean shouldRenderOffScreen(SurveillanceMonitorBlockEntity be) {
        return true;
    }
}
