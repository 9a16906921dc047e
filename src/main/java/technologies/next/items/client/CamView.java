package technologies.next.items.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.ref.WeakReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import technologies.next.items.CamNet;
import technologies.next.items.ServoArmBlockEntity;
import technologies.next.items.VectorItems;

/**
 * Takeover viewpoint onto a camera servo arm, entered from a glass monitor. While active, the camera
 * hook places the view at {@link #viewPos}, {@link #viewYaw} and {@link #viewPitch}, and a HUD frames it.
 *
 * PTZ: for a camera in FIXED mode the arrow keys pan and tilt it locally, and the aim is sent to the
 * server every {@link #PTZ_SEND} ticks while it changes.
 *
 * Released when:
 *   · SHIFT or ALT is pressed after having been released since entry;
 *   · the player dies, or the world changes;
 *   · the camera's chunk unloads or the block is no longer a camera;
 *   · the operator is more than {@link #DROP_R} blocks from the camera;
 *   · the camera hook has not fired within 20 ticks of entering.
 */
public final class CamView {
    /** Release distance, in blocks, between the operator and the camera. */
    private static final int DROP_R = 96;
    /** Radius, in blocks, within which a monitor looks for its linked camera. */
    private static final int LINK_R = 24;

    /**
     * Viewed camera; non-null exactly while the view is open. The other view fields only mean
     * something while it is set.
     */
    private static BlockPos cam;
    private static BlockPos desk;
    /**
     * Held weakly so an open view never keeps a departed level alive. tick() closes the view once
     * this no longer matches the current level.
     */
    private static WeakReference<Level> world = new WeakReference<>(null);
    private static long enteredAt;
    /**
     * False from entry until the exit keys are seen fully released, so a SHIFT or ALT held while
     * using the monitor does not close the view at once.
     */
    private static boolean armed;
    /** Whether the Camera#update hook has fired since entering. If it hasn't within 20 ticks, the view
     *  is closed. */
    private static boolean hookLive;
    private static boolean hookLogged;
    private static boolean deadLogged;

    // ----- PTZ: arrow-key aim, only while viewing a FIXED-mode camera. -----
    private static final float PTZ_YAW = 3f, PTZ_PITCH = 2f;
    /** Minimum ticks between aim updates sent while the arrows are held (~5 updates/s). */
    private static final int PTZ_SEND = 4;
    /**
     * Local aim in degrees, world space. Yaw is kept in [-180, 180) and pitch within the camera's
     * limits.
     */
    private static float aimYaw, aimPitch;
    /**
     * aimDirty marks an aim not yet sent. aimSentAt is the game tick of the last send and starts
     * the throttle window.
     */
    private static boolean aimSeeded, aimDirty; private static long aimSentAt;
    private static boolean bobLogged;
    /**
     * ARGB colours.
     */
    private static final int C_ICE = 0xFF8FD8F2, C_INK = 0xFFB9C6CE, C_HOT = 0xFFFF5440;

    private CamView() {}

    public static boolean active() { return cam != null; }

    public static BlockPos camera() { return cam; }

    /** Called by the view-bobbing suppression hook; logs once that it is active. */
    public static void markBobHookLive() {
        if (!bobLogged) { bobLogged = true; VectorItems.LOGGER.info("[CAMVIEW] GameRenderer#bobView suppression live"); }
    }

    /**
     * Only the first call after each entry matters, since enterFromMonitor resets hookLive. The
     * log line appears once per game session.
     */
    public static void markCameraHookLive() {
        if (hookLive) return;
        hookLive = true;
        if (!hookLogged) { hookLogged = true; VectorItems.LOGGER.info("[CAMVIEW] Camera#update injection live"); }
    }

    /** Eye position of the viewed camera this frame (world space, interpolated and pushed forward by the
     *  near skip), or null when not viewing. */
    public static Vec3 viewPos(float tickDelta) {
        if (cam == null) return null;
        Level w = world.get();
        if (w == null) return null;
        Vec3 p = GlassMonitorRenderer.camEyePos(w, cam, tickDelta);
        double skip = GlassMonitorRenderer.camNearSkip();
        // Forward vector in the game's yaw/pitch convention: yaw 0 faces +Z and positive pitch
        // looks down. With yaw 90, pitch 0 and skip 0.5, the eye moves 0.5 toward -X.
        double yr = Math.toRadians(viewYaw(tickDelta)), pr = Math.toRadians(viewPitch(tickDelta));
        double cp = Math.cos(pr);
        return p.add(-Math.sin(yr) * cp * skip, -Math.sin(pr) * skip, Math.cos(yr) * cp * skip);
    }

    /** World-space yaw of the viewed camera, interpolated; 0 when not viewing a camera. */
    public static float viewYaw(float tickDelta) {
        Level w = world.get();
        if (cam == null || w == null) return 0f;
        // Also 0 once the block stops being a camera; tick() closes the view on the next tick.
        return w.getBlockEntity(cam) instanceof ServoArmBlockEntity u && u.isCamera() ? u.camWorldYaw(tickDelta) : 0f;
    }

    public static float viewPitch(float tickDelta) {
        Level w = world.get();
        return cam == null || w == null ? 0f : GlassMonitorRenderer.camAxisPitch(w, cam, tickDelta);
    }

    /** A glass monitor was used: opens the view on its linked camera, or closes the view if one is open.
     *  The exit keys stay disarmed until they have been seen released. */
    static void enterFromMonitor(Level w, BlockPos monitor) {
        // Using any monitor while viewing closes the view rather than switching cameras.
        if (active()) { exit("VIEW CLOSED"); return; }
        BlockPos c = SurveillanceMonitorRenderer.linkedCamera(w, monitor, LINK_R);
        Minecraft mc0 = Minecraft.getInstance();
        if (c == null) { say(mc0, "NO CAMERA WITHIN " + LINK_R + "M", false); return; }
        if (w.getBlockEntity(c) instanceof ServoArmBlockEntity u && u.isCamera()) {
            cam = c; desk = monitor; world = new WeakReference<>(w);
            // armed and hookLive start false, so the exit waits for a release and the watchdog
            // counts from enteredAt.
            enteredAt = w.getGameTime(); armed = false; hookLive = false;
            // Seed the arrow-key aim from the camera's current pose, so the first press steers from
            // what is on screen.
            aimYaw = u.camWorldYaw(1f); aimPitch = u.camWorldPitch(1f);
            aimSeeded = true; aimDirty = false; aimSentAt = w.getGameTime();
            VectorItems.LOGGER.info("[CAMVIEW] enter {} (desk {})", c.toShortString(), monitor.toShortString());
            return;
        }
        say(mc0, "CAMERA OFFLINE", false);
    }

    public static void exit(String why) {
        if (cam == null) return;
        BlockPos c = cam;
        // Must run before the fields are cleared, because sendAim needs aimSeeded still set and
        // reads the tick through the world reference.
        if (aimDirty) sendAim(c); // send the last pending aim before leaving
        cam = null; desk = null; world = new WeakReference<>(null);
        armed = false; aimSeeded = false; aimDirty = false;
        Minecraft mc = Minecraft.getInstance();
        say(mc, why, true);
        VectorItems.LOGGER.info("[CAMVIEW] exit {} ({})", c.toShortString(), why);
    }

    /** Shows a CAM VIEW notice in chat, or on the action bar when {@code overlay} is set. */
    private static void say(Minecraft mc, String s, boolean overlay) {
        if (mc == null || mc.player == null) return;
        mc.player.displayClientMessage(Component.literal("▬ CAM VIEW  ·  " + s)
                .withStyle(ChatFormatting.AQUA), overlay);
    }

    public static void tick(Minecraft mc) {
        if (cam == null) return;
        Level w = mc.level;
        if (mc.player == null || w == null || world.get() != w) { exit("WORLD CHANGED"); return; }
        if (!mc.player.isAlive()) { exit("OPERATOR DOWN"); return; }
        // Block to chunk coordinates by arithmetic shift, which floors: x = -1 gives chunk -1, not
        // 0.
        if (!w.hasChunk(cam.getX() >> 4, cam.getZ() >> 4)) { exit("CHUNK UNLOADED"); return; }
        if (!(w.getBlockEntity(cam) instanceof ServoArmBlockEntity u) || !u.isCamera()) { exit("SIGNAL LOST"); return; }
        // Squared distances avoid a square root; 96 blocks compares against 9216.
        if (mc.player.blockPosition().distSqr(cam) > (double) DROP_R * DROP_R) { exit("OUT OF RANGE " + DROP_R + "M"); return; }
        // Watchdog: if the camera hook never fired within 20 ticks, the view cannot work — close it.
        if (!hookLive && w.getGameTime() - enteredAt > 20) {
            // Warns once per session so repeated failures don't flood the log.
            if (!deadLogged) { deadLogged = true; VectorItems.LOGGER.warn("[CAMVIEW] Camera#update injection never fired → view disabled"); }
            exit("VIEW UNAVAILABLE (MIXIN)"); return;
        }
        // Runs before the exit-key check, so an aim changed on the exit tick is still dirty when
        // exit() sends it.
        ptz(mc, w, u);

        long win = mc.getWindow().getWindow();
        // Left/right ALT and SHIFT (plus the sneak binding) are the exit keys.
        boolean alt = InputConstants.isKeyDown(win, 342) || InputConstants.isKeyDown(win, 346);
        boolean shift = mc.options.keyShift.isDown()
                || InputConstants.isKeyDown(win, 340) || InputConstants.isKeyDown(win, 344);
        // Only counts with no screen open and the window focused.
        boolean down = (alt || shift) && mc.screen == null && mc.isWindowActive();
        if (!down) { armed = true; }            // a full release arms the exit; the next press exits
        else if (armed) { exit(alt ? "RELEASED (ALT)" : "RELEASED (SHIFT)"); }
    }

    /** Arrow-key pan/tilt for a FIXED-mode camera; the aim goes to the server at most every
     *  {@link #PTZ_SEND} ticks. */
    private static void ptz(Minecraft mc, Level w, ServoArmBlockEntity u) {
        // Mode 1 is FIXED, as in the HUD. Nothing is steered without a seeded aim.
        if (!aimSeeded || u.camMode() != 1 || mc.screen != null || !mc.isWindowActive()) return;
        long win = mc.getWindow().getWindow();
        // GLFW key codes: right minus left arrow, 3° per tick while held, which is 60° per second
        // at 20 ticks per second.
        float dy = (InputConstants.isKeyDown(win, 262) ? PTZ_YAW : 0f) - (InputConstants.isKeyDown(win, 263) ? PTZ_YAW : 0f);
        // Down minus up arrow; positive pitch looks down.
        float dp = (InputConstants.isKeyDown(win, 264) ? PTZ_PITCH : 0f) - (InputConstants.isKeyDown(win, 265) ? PTZ_PITCH : 0f);
        if (dy != 0f || dp != 0f) {
            aimYaw = Mth.wrapDegrees(aimYaw + dy);
            aimPitch = Mth.clamp(aimPitch + dp, u.camPitchLimitMin(), u.camPitchLimitMax());
            aimDirty = true;
        }
        // While keys are held, a send happens every 4th tick at most. The last change is still
        // sent once the window passes, even after release.
        if (!aimDirty || w.getGameTime() - aimSentAt < PTZ_SEND) return;
        sendAim(cam);
    }

    /** A camera was used. If that switches it to FIXED mode, its current pose is sent as its aim, and for
     *  the viewed camera the arrow-key aim is re-seeded from it. */
    public static void onCameraUse(Level w, BlockPos at) {
        if (w == null || at == null || !(w.getBlockEntity(at) instanceof ServoArmBlockEntity u) || !u.isCamera()) return;
        // Passes only for mode 0: (0 + 1) % 3 = 1, while modes 1 and 2 give 2 and 0.
        if ((u.camMode() + 1) % 3 != 1) return; // only when the use switches it to FIXED
        float y = u.camWorldYaw(1f), p = u.camWorldPitch(1f);
        // For the viewed camera the pending local aim is replaced by this pose, so an older
        // arrow-key aim is not sent after it.
        if (at.equals(cam)) { aimYaw = y; aimPitch = p; aimSeeded = true; aimDirty = false; }
        send(at, y, p);
    }

    private static void sendAim(BlockPos c) {
        // Clears the pending flag and restarts the throttle window even when nothing is sent
        // below.
        aimDirty = false; Level w0 = world.get(); if (w0 != null) aimSentAt = w0.getGameTime();
        if (c == null || !aimSeeded) return;
        send(c, aimYaw, aimPitch);
    }

    private static void send(BlockPos c, float yaw, float pitch) {
        var p = new CamNet.CamAimPayload(c, yaw, pitch);
        // If the server has not registered the channel, the aim is dropped without error and the
        // local aim still changes.
        if (ClientPlayNetworking.canSend(CamNet.CamAimPayload.ID)) ClientPlayNetworking.send(p);
    }

    /** HUD over the camera view: camera id and mode top-left, clock and REC/STBY top-right, bearing and
     *  key hints at the bottom, an operator health warning above them, and corner brackets. */
    public static void renderHud(GuiGraphics ctx) {
        if (cam == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        Level w = mc.level;
        int sw = ctx.guiWidth(), sh = ctx.guiHeight();
        Font tr = mc.font;
        // Re-read every frame: mode and REC can change while viewing.
        ServoArmBlockEntity u = w != null && w.getBlockEntity(cam) instanceof ServoArmBlockEntity be && be.isCamera() ? be : null;
        boolean rec = u != null && u.recording();
        int mode = u == null ? -1 : u.camMode();
        boolean fixed = mode == 1;
        float yaw = viewYaw(1f), pitch = viewPitch(1f);
        final int in = 10;

        // ── top-left: camera id and mode ──
        String id = "▬ CAM  " + cam.getX() + "," + cam.getY() + "," + cam.getZ();
        String md = "MODE  " + (mode == 0 ? "SWEEP" : mode == 1 ? "FIXED" : mode == 2 ? "TRACK" : "—");
        // Panels start at in + 30 so text at in + 34 clears the 26 px corner brackets drawn from
        // in.
        ctx.fill(in + 30, in + 1, in + 34 + Math.max(tr.width(id), tr.width(md)), in + 23, 0x8C05090C);
        ctx.drawString(tr, id, in + 34, in + 4, C_ICE, false);
        ctx.drawString(tr, md, in + 34, in + 14, C_INK, false);

        // ── top-right: world clock and REC / STBY ──
        String clock = clock(w);
        int cwd = tr.width(clock);
        ctx.fill(sw - in - 34 - cwd - 4, in + 1, sw - in - 30, in + 13, 0x8C05090C);
        ctx.drawString(tr, clock, sw - in - 34 - cwd, in + 4, C_INK, false);
        if (rec) {
            // Blinks on a 40-tick cycle, lit for 22 of them.
            boolean on = mc.player.tickCount % 40 < 22;
            ctx.fill(sw - in - 8, in + 6, sw - in, in + 14, on ? C_HOT : 0x40FF5440);
            ctx.drawString(tr, "REC", sw - in - 32, in + 5, on ? C_HOT : 0x80FF5440, false);
        } else {
            ctx.drawString(tr, "STBY", sw - in - 32, in + 5, C_INK, false);
        }

        // ── bottom band: camera bearing (AZ/EL), the desk, and the key hints ──
        String bear = String.format("AZ %03d°   EL %+.0f°", ((int) Mth.wrapDegrees(yaw) + 360) % 360, -pitch)
                + (desk == null ? "" : "   DESK " + desk.toShortString());
        String foot = fixed ? "◄ ► ▲ ▼  AIM      SHIFT / ALT  —  EXIT" : "SHIFT / ALT  —  EXIT";
        int by = sh - 34;
        int hwText = Math.max(tr.width(bear), tr.width(foot)) / 2;
        ctx.fill(sw / 2 - hwText - 6, by - 4, sw / 2 + hwText + 6, by + 21, 0x8C05090C);
        ctx.drawString(tr, bear, sw / 2 - tr.width(bear) / 2, by, C_ICE, false);
        // The hint brightens while an arrow-key aim is waiting to be sent.
        ctx.drawString(tr, foot, sw / 2 - tr.width(foot) / 2, by + 11, fixed && aimDirty ? C_ICE : C_INK, false);

        // damage — a plate above the bottom band while hurt or at low health
        float hp = mc.player.getHealth();
        // 6 health is three hearts.
        if (mc.player.hurtTime > 0 || hp <= 6f) {
            String hurt = "!  OPERATOR  " + String.format("%.0f / %.0f", hp, mc.player.getMaxHealth());
            int hw = tr.width(hurt);
            // Plate spans by - 19 to by - 6, just above the band's top at by - 4.
            ctx.fill(sw / 2 - hw / 2 - 6, by - 19, sw / 2 + hw / 2 + 6, by - 6, 0xA0200608);
            ctx.drawString(tr, hurt, sw / 2 - hw / 2, by - 16, C_HOT, false);
        }

        // ── corner brackets ──
        int len = 26;
        corner(ctx, in, in, len, 1, 1);                  // TL
        corner(ctx, sw - in, in, len, -1, 1);            // TR
        corner(ctx, in, sh - in, len, 1, -1);            // BL
        corner(ctx, sw - in, sh - in, len, -1, -1);      // BR
    }

    private static String clock(Level w) {
        if (w == null) return "--:--";
        long t = w.getDayTime() % 24000L;
        // Hours are offset by six, so day time 0 reads 06:00. t = 13500 gives (13 + 6) % 24 = 19
        // and 500 * 60 / 1000 = 30, so "19:30".
        int hh = (int) ((t / 1000L + 6L) % 24L), mm = (int) (t % 1000L * 60L / 1000L);
        return String.format("%02d:%02d", hh, mm);
    }

    /** One corner bracket: a horizontal arm + vertical arm of {@code len} px at sign (sx,sy). */
    private static void corner(GuiGraphics ctx, int x, int y, int len, int sx, int sy) {
        // sx and sy are +1 or -1 and choose the direction in which both 1 px arms extend from the
        // corner point.
        int c = 0xB08FD8F2;
        ctx.fill(x, y, x + sx * len, y + sy, c);
        ctx.fill(x, y, x + sx, y + sy * len, c);
    }
}
