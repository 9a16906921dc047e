/*
 * Drives glass monitors, surveillance panels, the big display and the U camera arm through the
 * shared host. The helpers build a stone wall or camera fixture, use it bare-handed, with dye or
 * while sneaking, and poll renders, sounds and recording files. The tests then check block state
 * strings, client-synced block entity fields, saved NBT, action-bar and chat text, RenderLog texts
 * and vertex counts, and the PNG, CSV and HTML files a recording leaves. watch() renders and ticks
 * in steps of four, and png() retries until the recorder's writer has finished a file. recording()
 * finds a camera's directory by the position suffix in its name.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.InputConstants;

import host.Host;
import host.RenderLog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import technologies.next.items.client.CamView;

/** MON-1..9 and MACH-4 through the host: placing, right-clicks, ticks, frames and the files they leave. */
class MonJobsTest {
    /**
     * Booted when the class loads, with its game directory under target/test-run, and shared by
     * every test here.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    /**
     * The RenderLog section names of the two monitor renderers.
     */
    static final String SURV = "SurveillanceMonitorRenderer", GLASS = "GlassMonitorRenderer";

    /**
     * Started once for the class; mon7 restarts the same world partway through.
     */
    @BeforeAll
    static void world() { HOST.startWorld("mon-jobs"); }

    /** A stone wall (x-1..x+1, y 63..65) at z; the item is placed on its north face from two blocks north. */
    static BlockPos onWall(Item item, int x, int z) {
        for (int dx = -1; dx <= 1; dx++)
            for (int y = 63; y <= 65; y++) HOST.level.setBlockAndUpdate(new BlockPos(x + dx, y, z), Blocks.STONE.defaultBlockState());
        // The player stands at z - 2.5, facing south toward the wall.
        HOST.moveTo(x + 0.5, 63, z - 2.5, 0, 0);
        HOST.tick(1);
        // Placed on the north face of the wall's middle block, so the item ends up one block
        // north, at (x, 64, z - 1), which is returned.
        HOST.place(new ItemStack(item), new BlockPos(x, 64, z), Direction.NORTH);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        return new BlockPos(x, 64, z - 1);
    }

    /** A U camera placed on the ground from three blocks north of it; REC switched on by a sneak-use. */
    static BlockPos camera(BlockPos p, boolean rec) {
        // The player stands north of p, looking down at it.
        HOST.moveTo(p.getX() + 0.5, 63, p.getZ() - 2.5, 0, 30);
        HOST.tick(1);
        // Placed on top of the block below p, so the camera sits at p.
        HOST.place(new ItemStack(VectorItems.SERVO_ARM_U_ITEM), p.below(), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        // The sneak-use toggles REC; the screen is cleared and a tick lets the client sync.
        if (rec) { HOST.sneak(true); HOST.use(p, Direction.UP); HOST.sneak(false); HOST.mc.setScreen(null); HOST.tick(1); }
        return p;
    }

    /** Renders every 4 ticks until a text of {@code section} contains {@code want}; answers the last frame's texts. */
    static List<String> watch(String section, String want, int maxTicks) {
        List<String> t = List.of();
        // Renders before each tick, so maxTicks 0 gives one frame and no ticks, while 60 gives up
        // to 16 frames four ticks apart.
        for (int i = 0; i <= maxTicks; i += 4) {
            HOST.renderFrame(0f);
            t = RenderLog.texts(section);
            if (t.stream().anyMatch(s -> s.contains(want))) return t;
            HOST.tick(4);
        }
        return t;
    }

    /** Whether {@code sound} was played at {@code p} since the level had recorded {@code from} sounds. */
    static boolean played(int from, net.minecraft.sounds.SoundEvent sound, BlockPos p) {
        // Looks only at sounds recorded after index from, matching the exact event and the block
        // that contains the sound's position.
        return HOST.level.sounds.subList(from, HOST.level.sounds.size()).stream()
                .anyMatch(s -> s.sound() == sound && BlockPos.containing(s.x(), s.y(), s.z()).equals(p));
    }
    /**
     * The last text of a section, used as its footer line.
     */
    static String footer(List<String> texts) { return texts.get(texts.size() - 1); }
    /**
     * The client copy of the block entity, where synced values are checked.
     */
    static BlockEntity cbe(BlockPos p) { return HOST.clientLevel.getBlockEntity(p); }

    static Path recording(BlockPos cam) throws IOException {
        // Answers null when no recording has ever been written.
        Path root = HOST.gameDir.resolve("vector_recordings");
        if (!Files.isDirectory(root)) return null;
        String tail = "_x" + cam.getX() + "_y" + cam.getY() + "_z" + cam.getZ();
        // Matches a directory whose name ends in the camera's _x.._y.._z.. suffix; only the first
        // match is returned.
        try (var s = Files.list(root)) { return s.filter(d -> d.getFileName().toString().endsWith(tail)).findFirst().orElse(null); }
    }
    /** A frame PNG, once the recorder's writer thread has finished it. */
    static BufferedImage png(Path f) throws InterruptedException {
        // Up to 150 tries 20 ms apart, about 3 s, because a partly written file reads as null or
        // throws.
        for (int i = 0; i < 150; i++) {
            try { BufferedImage img = Files.exists(f) ? ImageIO.read(f.toFile()) : null; if (img != null) return img; }
            catch (IOException partial) { /* still being written */ }
            Thread.sleep(20);
        }
        throw new AssertionError("no frame written: " + f);
    }
    static void clearRecordings(BlockPos cam) throws IOException {
        // Deletes each matching directory, walked in reverse order so that files go before their
        // folders, until recording() finds none.
        for (Path d; (d = recording(cam)) != null; )
            try (var w = Files.walk(d)) { w.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }

    @Test
    void mon1GlassMonitorPlacedWithArmSwivelsAndTakesATheme() {
        // Monitor at (-240, 64, 9).
        BlockPos m = onWall(VectorItems.GLASS_MONITOR_ITEM, -240, 10);
        assertEquals("vectoritems:glass_monitor[face=wall,facing=north,arm=left,arm_style=link]", HOST.level.getBlockState(m).toString());
        assertEquals(VectorItems.GLASS_MONITOR_BE, HOST.level.getBlockEntity(m).getType());
        // The wide bracket variant uses the sized block entity type and arm=right.
        BlockPos w = onWall(VectorItems.GLASS_MONITOR_WIDE_BRACKET_R_ITEM, -236, 10);
        assertEquals("vectoritems:glass_monitor_wide[face=wall,facing=north,arm=right,arm_style=bracket]", HOST.level.getBlockState(w).toString());
        assertEquals(VectorItems.GLASS_MONITOR_SIZED_BE, HOST.level.getBlockEntity(w).getType());
        BlockPos wl = onWall(VectorItems.GLASS_MONITOR_WIDE_LINK_R_ITEM, -232, 10), s = onWall(VectorItems.GLASS_MONITOR_SMALL_ITEM, -228, 10);
        // Pick-block on each variant gives back the exact item that placed it.
        assertEquals(List.of(VectorItems.GLASS_MONITOR_WIDE_BRACKET_R_ITEM, VectorItems.GLASS_MONITOR_WIDE_LINK_R_ITEM, VectorItems.GLASS_MONITOR_SMALL_ITEM),
                Stream.of(w, wl, s).map(p -> HOST.level.getBlockState(p).getBlock().getCloneItemStack(HOST.level, p, HOST.level.getBlockState(p)).getItem()).toList());   // pick-block

        // The player faces south toward the monitor before using it.
        HOST.moveTo(-239.5, 63, 7.5, 0, 0);
        // A bare-handed use steps the swivel to 1, shown as 23°.
        HOST.use(m, Direction.NORTH);
        HOST.tick(1);
        assertEquals("MONITOR  SWIVEL  23°", HOST.clientPlayer.lastActionBar());
        assertEquals(1, ((GlassMonitorBlockEntity) cbe(m)).swivelStep());
        // Using with a dye sets the theme instead of the swivel.
        HOST.hold(new ItemStack(Items.RED_DYE));
        HOST.use(m, Direction.NORTH);
        HOST.tick(1);
        assertEquals("MONITOR  THEME  RED", HOST.clientPlayer.lastActionBar());
        assertEquals(GlassMonitorBlockEntity.THEME_RED, ((GlassMonitorBlockEntity) cbe(m)).theme());
        CompoundTag nbt = HOST.level.getBlockEntity(m).saveWithoutMetadata(HOST.level.registryAccess());
        // Both values reach the saved NBT, with RED stored as theme 1.
        assertEquals(1, nbt.getInt("Swivel"));
        assertEquals(1, nbt.getInt("Theme"));
        HOST.hold(ItemStack.EMPTY);
        // A sneak-use resets the swivel to step 0.
        HOST.sneak(true);
        HOST.use(m, Direction.NORTH);
        HOST.sneak(false);
        HOST.tick(1);
        assertEquals("MONITOR  SWIVEL  0°", HOST.clientPlayer.lastActionBar());
        assertEquals(0, ((GlassMonitorBlockEntity) cbe(m)).swivelStep());
    }

    @Test
    void mon2GlassMonitorScreenShowsHeadlineLinkCellsAndCameraThumbnail() throws InterruptedException {
        BlockPos m = onWall(VectorItems.GLASS_MONITOR_ITEM, -180, 10);
        // With no camera nearby, the first six texts are the standby headline and cells.
        HOST.renderFrame(0f);
        assertEquals(List.of("VX GLASS MONITOR", "LINK STANDBY", "CAM LINK", "NO CAMERA", "NEED U IN 24m", "NAV"),
                RenderLog.texts(GLASS).subList(0, 6));
        // A recording camera at (-177, 63, 6), within the 24 m the screen asks for.
        camera(new BlockPos(-177, 63, 6), true);
        // The player faces north toward the screen.
        HOST.moveTo(m.getX() + 0.5, 63, m.getZ() - 1.5, 180, 0);
        Thread.sleep(1100); // the screen rescans its linked devices once per second of wall-clock time
        // Waits up to 60 ticks for the camera line to show the feed resolution.
        List<String> t = watch(GLASS, "9216p Q252", 60);
        assertTrue(t.get(2).startsWith("CAM U REC  9216p Q252"), t.toString());
        for (String cell : List.of("NAV", "CHRONO", "VITALS", "THREAT", "STORAGE")) assertTrue(t.contains(cell), cell);
        // The thumbnail must draw more than 252 quads of four vertices.
        assertTrue(RenderLog.vertices(GLASS) > 252 * 4, "thumbnail quads");
    }

    @Test
    void mon3SurveillanceMonitorPlacementDyeAndReadout() {
        BlockPos m = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, -120, 10);
        // This monitor has no arm properties, and its empty collision shape lets players walk
        // through it.
        assertEquals("vectoritems:surveillance_monitor[face=wall,facing=north]", HOST.level.getBlockState(m).toString());
        assertTrue(HOST.level.getBlockState(m).getCollisionShape(HOST.level, m).isEmpty(), "walk-through");
        // Green dye sets the wall panel's theme.
        HOST.hold(new ItemStack(Items.GREEN_DYE));
        HOST.use(m, Direction.NORTH);
        HOST.tick(1);
        assertEquals("WALL PANEL  THEME  GREEN", HOST.clientPlayer.lastActionBar());
        HOST.hold(ItemStack.EMPTY);
        // Sound index taken before the bare-handed use.
        int from = HOST.level.sounds.size();
        // A bare-handed use reports wall and theme, plays the amethyst step at the monitor and
        // posts a chat line, because no camera is within 24 m.
        HOST.use(m, Direction.NORTH);
        HOST.tick(1);
        assertEquals("WALL PANEL  WALL  NORTH  ·  THEME GREEN", HOST.clientPlayer.lastActionBar());
        assertTrue(played(from, SoundEvents.AMETHYST_BLOCK_STEP, m));
        assertEquals("▬ CAM VIEW  ·  NO CAMERA WITHIN 24M", HOST.clientPlayer.chat.get(HOST.clientPlayer.chat.size() - 1).getString());
    }

    @Test
    void mon4SurveillanceScreenNoCameraStandbyAndImage() {
        BlockPos m = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, -60, 10);
        HOST.renderFrame(0f);
        // These four texts are all it shows with no camera in range.
        assertEquals(List.of("SURVEILLANCE", "NO CAMERA", "PLACE U WITHIN 24m", "NO CAM · SCAN 24m"), RenderLog.texts(SURV));
        // A camera at (-57, 63, 6) with REC off.
        BlockPos u = camera(new BlockPos(-57, 63, 6), false);
        HOST.moveTo(-59.5, 63, 7.5, 180, 0);
        HOST.tick(11);
        // With maxTicks 0 this is a single frame.
        List<String> t = watch(SURV, "STANDBY", 0);
        assertTrue(t.containsAll(List.of("STANDBY", "NO SIGNAL", "SNEAK+USE ON U", "CAM -57,63,6 · STANDBY · NO FRAME EVER")), t.toString());
        // Sneak-using the camera turns REC on.
        HOST.sneak(true); HOST.use(u, Direction.UP); HOST.sneak(false); HOST.mc.setScreen(null);
        HOST.moveTo(-59.5, 63, 7.5, 180, 0);
        HOST.tick(1);
        // Waits up to 60 ticks for a frame number in the footer, after which the second text reads
        // REC.
        t = watch(SURV, "· REC · F", 60);
        assertEquals("REC", t.get(1), t.toString());
        assertTrue(footer(t).startsWith("CAM -57,63,6 · REC · F"), footer(t));
    }

    @Test
    void mon5BigDisplayTwoCellsDyeReadoutAndScreen() {
        // The foot at (0, 63, 50) is the core, and the head sits one block west.
        BlockPos foot = new BlockPos(0, 63, 50), head = foot.west();
        // The player faces south, so the display faces north.
        HOST.moveTo(0.5, 63, 47.5, 0, 20);
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.BIG_DISPLAY_ITEM), foot.below(), Direction.UP);
        HOST.tick(1);
        assertEquals("vectoritems:big_display[facing=north,part=head]", HOST.clientLevel.getBlockState(head).toString());
        // Only the foot holds a block entity; the head cell is a state only.
        assertNull(HOST.level.getBlockEntity(head));
        HOST.hold(new ItemStack(Items.BLUE_DYE));
        // Dye, then a bare-handed use, both on the head cell, reach the foot's block entity.
        HOST.use(head, Direction.NORTH);
        HOST.hold(ItemStack.EMPTY);
        HOST.use(head, Direction.NORTH);
        HOST.tick(1);
        assertEquals(HoloDisplayBlockEntity.THEME_BLUE, ((BigDisplayBlockEntity) cbe(foot)).theme());
        assertEquals("DISPLAY  FIXED  NORTH  ·  1850 x 1000  ·  THEME BLUE", HOST.clientPlayer.lastActionBar());
        HOST.renderFrame(0f);
        List<String> t = RenderLog.texts("BigDisplayRenderer");
        assertEquals("VX LARGE DISPLAY", t.get(0));
        assertTrue(t.containsAll(List.of("NAV", "PERF", "SURFACE", "GRID 4 x 3", "THEME BLUE  N")), t.toString());
        // From the south side facing north, the renderer shows the service face instead.
        HOST.moveTo(0.5, 63, 53.5, 180, 20);
        HOST.renderFrame(0f);
        assertTrue(RenderLog.texts("BigDisplayRenderer").containsAll(List.of("SERVICE FACE", "TYPE SI-BIG-1850")));
        // Breaking the head also removes the core.
        assertTrue(HOST.breakBlock(head));
        HOST.tick(1);
        assertTrue(HOST.clientLevel.getBlockState(foot).isAir(), "the core goes with its head");
    }

    @Test
    void mach4CameraArmCyclesCameraModeAndRecords() {
        // A camera at (0, 63, 90) with REC off.
        BlockPos u = camera(new BlockPos(0, 63, 90), false);
        assertEquals("vectoritems:servo_arm_u[facing=north]", HOST.level.getBlockState(u).toString());
        assertTrue(((ServoArmBlockEntity) cbe(u)).isCamera());
        // A plain use cycles the camera mode to FIXED.
        HOST.use(u, Direction.UP);
        HOST.tick(1);
        assertEquals("U  CAMERA  FIXED", HOST.clientPlayer.lastActionBar());
        assertEquals(ServoArmBlockEntity.CAM_FIXED, ((ServoArmBlockEntity) cbe(u)).camMode());
        int from = HOST.level.sounds.size();
        // A sneak-use turns REC on and plays the note block bit at the camera.
        HOST.sneak(true);
        HOST.use(u, Direction.UP);
        HOST.sneak(false);
        HOST.mc.setScreen(null);
        HOST.tick(1);
        assertEquals("U  REC  ON", HOST.clientPlayer.lastActionBar());
        assertTrue(played(from, SoundEvents.NOTE_BLOCK_BIT.value(), u));
        assertTrue(((ServoArmBlockEntity) cbe(u)).recording());
        // Saved NBT holds Rec true and CamMode 1, the FIXED mode.
        CompoundTag nbt = HOST.level.getBlockEntity(u).saveWithoutMetadata(HOST.level.registryAccess());
        assertTrue(nbt.getBoolean("Rec"));
        assertEquals(1, nbt.getInt("CamMode"));
    }

    @Test
    void mon6FeedIsRayCastPerPixelAndShownAsQuadGrid() throws Exception {
        // Monitor at (60, 64, 9), with a recording camera at (63, 63, 20).
        onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, 60, 10);
        BlockPos u = camera(new BlockPos(63, 63, 20), true);
        // Clearing older directories makes recording(u) find this run's.
        clearRecordings(u);
        HOST.moveTo(60.5, 63, 7.5, 180, 0);
        List<String> t = watch(SURV, "· F1 ·", 80);
        // no GL device: the first texture upload fails and latches the quad grid, one quad per pixel
        assertTrue(footer(t).matches("CAM 63,63,20 · REC · F1 · 9216px · QUAD 9216q"), footer(t));
        // At least four vertices for each of the 9216 pixel quads.
        assertTrue(RenderLog.vertices(SURV) >= 9216 * 4);
        BufferedImage img = png(recording(u).resolve("frame_0001.png"));
        // Samples the centre pixel of the top and bottom rows of the first recorded frame.
        int top = img.getRGB(img.getWidth() / 2, 0), bottom = img.getRGB(img.getWidth() / 2, img.getHeight() - 1);
        // In packed ARGB, bits 0..7 are blue, 8..15 green and 16..23 red, so the top must be bluer
        // than red and the bottom greener than blue.
        assertTrue((top & 0xff) > (top >> 16 & 0xff), "sky at the top: " + Integer.toHexString(top));
        assertTrue((bottom >> 8 & 0xff) > (bottom & 0xff), "grass at the bottom: " + Integer.toHexString(bottom));
    }

    @Test
    void mon7RecordingWritesFramesAndIsFinalisedOnDisconnect() throws Exception {
        onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, 120, 10);
        BlockPos u = camera(new BlockPos(123, 63, 20), true);
        clearRecordings(u);
        HOST.moveTo(120.5, 63, 7.5, 180, 0);
        watch(SURV, "· F1 ·", 80);
        Path dir = recording(u);
        // The directory name is a timestamp followed by the camera's position suffix.
        assertTrue(dir.getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_x123_y63_z20"), dir.toString());
        HOST.startWorld("mon-jobs"); // leaving the world disconnects: open recordings are closed
        Path csv = dir.resolve("log.csv"), html = dir.resolve("playback.html");
        // Waits up to 2 s for playback.html to appear.
        for (int i = 0; i < 100 && !Files.exists(html); i++) Thread.sleep(20);
        List<String> rows = Files.readAllLines(csv);
        // The camera line is row 1 and the column header row 3, so row 4 is frame 1.
        assertEquals("# camera CAM 123 63 20", rows.get(1));
        assertEquals("frame,tick,note", rows.get(3));
        assertTrue(rows.get(4).startsWith("1,"), rows.toString());
        // The playback page counts one frame.
        assertTrue(Files.readString(html).contains("var N=1,"));
        BufferedImage img = png(dir.resolve("frame_0001.png"));
        // Frame PNGs are 512 × 288.
        assertEquals(512, img.getWidth());
        assertEquals(288, img.getHeight());
    }

    @Test
    void mon8CameraViewFromMonitorShowsHudThenClosesAtTheHookWatchdog() {
        // A monitor at (180, 64, 9) and a camera with REC off at (183, 63, 6).
        BlockPos m = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, 180, 10);
        BlockPos u = camera(new BlockPos(183, 63, 6), false);
        HOST.moveTo(180.5, 63, 7.5, 180, 0);
        // Using the monitor opens the camera view on that camera.
        HOST.use(m, Direction.NORTH);
        assertTrue(CamView.active());
        assertEquals(u, CamView.camera());
        HOST.renderFrame(0f);
        assertEquals(List.of("▬ CAM  183,63,6", "MODE  SWEEP"), RenderLog.texts("hud").subList(0, 2));
        assertTrue(RenderLog.texts("hud").containsAll(List.of("STBY", "SHIFT / ALT  —  EXIT")));
        // The view stays active for 20 ticks and is closed on the 21st, with the reason shown on
        // the action bar.
        HOST.tick(20);
        assertTrue(CamView.active());
        HOST.tick(1);
        assertFalse(CamView.active());
        assertEquals("▬ CAM VIEW  ·  VIEW UNAVAILABLE (MIXIN)", HOST.clientPlayer.lastActionBar());
    }

    @Test
    void mon9CameraAimFromUseAndFromArrowKeys() {
        BlockPos m = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, 240, 10);
        BlockPos u = camera(new BlockPos(243, 63, 6), false);
        // Server copy, where the fixed aim is stored.
        ServoArmBlockEntity cam = (ServoArmBlockEntity) HOST.level.getBlockEntity(u);
        // The client camera's world yaw at partial tick 1, before the use.
        float yaw = ((ServoArmBlockEntity) cbe(u)).camWorldYaw(1f);
        HOST.use(u, Direction.UP); // SWEEP -> FIXED: the client sends its current pose as the aim
        HOST.tick(1);
        assertTrue(cam.hasCamFix());
        // The server's fixed yaw matches the client's pose to within 1e-3.
        assertEquals(yaw, cam.camFixYaw(), 1e-3);
        HOST.moveTo(240.5, 63, 7.5, 180, 0);
        HOST.use(m, Direction.NORTH);
        // Yaw when the view opens, the base for the arrow-key turn.
        float seeded = ((ServoArmBlockEntity) cbe(u)).camWorldYaw(1f);
        // Holding the right arrow for 4 ticks and releasing it turns the aim by 12° in total.
        InputConstants.press(InputConstants.KEY_RIGHT, true);
        HOST.tick(4);
        InputConstants.press(InputConstants.KEY_RIGHT, false);
        HOST.tick(1);
        // wrapDegrees keeps the expected yaw in -180..180, as the stored value is.
        assertEquals(net.minecraft.util.Mth.wrapDegrees(seeded + 12f), cam.camFixYaw(), 1e-3);
        // The client copy matches the server's fixed yaw.
        assertEquals(cam.camFixYaw(), ((ServoArmBlockEntity) cbe(u)).camFixYaw(), 1e-6);
        HOST.use(m, Direction.NORTH); // a second use closes the view
        assertEquals("▬ CAM VIEW  ·  VIEW CLOSED", HOST.clientPlayer.lastActionBar());
    }
}
