/*
 * Checks the rules behind the monitor, camera and display blocks by driving the shared HOST and
 * helpers borrowed from MonJobsTest. Each test places its blocks, acts as the player through uses,
 * ticks and rendered frames, then asserts on action-bar and chat text, block states, saved chunk
 * data, files on disk and the render log. One world, started once by world(), serves every test,
 * so each test builds at its own x column, from -200 to 166, to keep clear of the others. The
 * helpers bar, chat and use wrap the host so that a use ends unsneaked, with no screen open and
 * one tick run.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static technologies.next.items.MonJobsTest.HOST;
import static technologies.next.items.MonJobsTest.SURV;
import static technologies.next.items.MonJobsTest.camera;
import static technologies.next.items.MonJobsTest.cbe;
import static technologies.next.items.MonJobsTest.onWall;
import static technologies.next.items.MonJobsTest.recording;
import static technologies.next.items.MonJobsTest.watch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.InputConstants;

import host.RenderLog;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import technologies.next.items.client.CamView;

/** The rules, branches and error paths MON-1..9 and MACH-4 rest on. */
class MonRulesTest {
    /**
     * Runs once for the class; every test after it shares this world and whatever blocks the
     * earlier tests left in it.
     */
    @BeforeAll
    static void world() { HOST.startWorld("mon-rules"); }

    /**
     * The last action-bar message the client player got; tests compare it whole, so the exact
     * spacing and symbols matter.
     */
    static String bar() { return HOST.clientPlayer.lastActionBar(); }
    /**
     * Text of the newest chat line; it reads the last index, so at least one chat line must have
     * arrived before it is called.
     */
    static String chat() { return HOST.clientPlayer.chat.get(HOST.clientPlayer.chat.size() - 1).getString(); }
    /**
     * Sneaking is set only for the one use and cleared at once, so the following ticks never see a
     * crouching player; closing the screen drops any screen the use opened, and the single tick
     * lets the result, such as an action-bar line, reach the client.
     */
    static void use(BlockPos p, Direction face, boolean sneak) {
        HOST.sneak(sneak);
        HOST.use(p, face);
        HOST.sneak(false);
        HOST.mc.setScreen(null);
        HOST.tick(1);
    }

    @Test
    void glassMonitorNeedsASupportAndItsUseStaysInBounds() {
        BlockPos m = onWall(VectorItems.GLASS_MONITOR_ITEM, -200, 10);
        BlockPos panel = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, -196, 10);
        // against a walk-through panel in mid-air nothing can hold the monitor: placement refused
        HOST.hold(new ItemStack(VectorItems.GLASS_MONITOR_LINK_R_ITEM));
        HOST.sneak(true);
        assertEquals(InteractionResult.FAIL, HOST.use(panel, Direction.NORTH));
        HOST.sneak(false);
        assertTrue(HOST.level.getBlockState(panel.north()).isAir());
        HOST.hold(ItemStack.EMPTY);
        List<String> seen = new ArrayList<>();
        // Six plain uses trace the swivel from 0°: up to 23° and 45°, then back through 23°, 0°
        // and -23° to -45°, so it turns round at each end and never leaves ±45°.
        for (int i = 0; i < 6; i++) { use(m, Direction.NORTH, false); seen.add(bar()); }
        assertEquals(List.of("MONITOR  SWIVEL  23°", "MONITOR  SWIVEL  45°", "MONITOR  SWIVEL  23°", "MONITOR  SWIVEL  0°",
                "MONITOR  SWIVEL  -23°", "MONITOR  SWIVEL  -45°"), seen);
        HOST.hold(new ItemStack(Items.CYAN_DYE)); // not a theme dye: passed on to the plain use
        use(m, Direction.NORTH, false);
        // The cyan dye use went through as a plain swivel step, turning back from -45° to -23°.
        assertEquals("MONITOR  SWIVEL  -23°", bar());
        HOST.hold(new ItemStack(Items.WHITE_DYE));
        // Sound count before the use, so played() only looks at sounds from this use on.
        int from = HOST.level.sounds.size();
        use(m, Direction.NORTH, false);
        // White is already the monitor's theme, so the dye use reports UNCHANGED instead of
        // switching.
        assertEquals("MONITOR  THEME  WHITE  (UNCHANGED)", bar());
        assertFalse(MonJobsTest.played(from, SoundEvents.AMETHYST_BLOCK_CHIME, m), "no chime when unchanged");
        // The monitor hangs on the block south of it; removing that block must remove the monitor,
        // which is checked on the client level after one tick.
        HOST.level.setBlockAndUpdate(m.south(), Blocks.AIR.defaultBlockState());
        HOST.tick(1);
        assertTrue(HOST.clientLevel.getBlockState(m).isAir(), "dropped without its support");
    }

    @Test
    void glassMonitorSweepReadFromDiskIsValidated() {
        // The monitor stands on the floor one block below m, so the later uses hit its UP face.
        BlockPos m = new BlockPos(-150, 63, 10);
        HOST.moveTo(-149.5, 63, 7.5, 0, 40);
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.GLASS_MONITOR_ITEM), m.below(), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        HOST.moveTo(250.5, 63, 10.5, 0, 0); // far away: the chunk is unloaded and saved
        HOST.tick(2);
        var chunks = HOST.level.getChunkSource().chunkMap;
        // The read is asynchronous; join waits for it, and orElseThrow fails the test if the chunk
        // was not saved during the two ticks before.
        CompoundTag saved = chunks.read(new ChunkPos(m)).join().orElseThrow();
        ListTag bes = saved.getList("block_entities", Tag.TAG_COMPOUND);
        // Entries are matched by x alone, and each match gets a stored Sweep of 3; the chunk is
        // written back before the player returns, so reloading builds the monitor from this edited
        // data.
        for (int i = 0; i < bes.size(); i++) if (bes.getCompound(i).getInt("x") == m.getX()) bes.getCompound(i).putInt("Sweep", 3);
        chunks.write(new ChunkPos(m), saved);
        HOST.moveTo(-149.5, 63, 7.5, 0, 40);
        HOST.tick(2);
        use(m, Direction.UP, false);
        // After the reload the uses read 23° and then 45°, the same steps as the fresh monitor in
        // the first test, so the stored 3 is not used as it stands.
        assertEquals("MONITOR  SWIVEL  23°", bar());
        use(m, Direction.UP, false);
        assertEquals("MONITOR  SWIVEL  45°", bar());
    }

    @Test
    void linkedGlassMonitorsDealEveryCellAndFarScreensAreSkipped() {
        // Three glass monitors side by side, x from -100 to -98, which the renderer treats as one
        // linked group of three.
        for (int x = -100; x <= -98; x++) onWall(VectorItems.GLASS_MONITOR_ITEM, x, 10);
        HOST.moveTo(-98.5, 63, 7.5, 180, 0);
        HOST.renderFrame(0f);
        List<String> t = RenderLog.texts(MonJobsTest.GLASS);
        // Each screen carries its own n/3 header.
        for (String h : List.of("VX MONITOR 1/3", "VX MONITOR 2/3", "VX MONITOR 3/3")) assertTrue(t.contains(h), h);
        // The twelve cells are dealt across the group with none repeated or dropped: each name
        // occurs exactly once over all three screens, while CAM LINK appears once on each of the
        // three.
        for (String cell : List.of("NAV", "CHRONO", "VITALS", "THREAT", "STORAGE", "SYSTEM", "LINK", "MOTION", "GEAR", "ENV", "CREW", "PERF"))
            assertEquals(1, t.stream().filter(cell::equals).count(), cell + " in " + t);
        assertEquals(3, t.stream().filter("CAM LINK"::equals).count());
        HOST.moveTo(-98.5, 63, 7.5 + 56, 180, 0); // 48..64 blocks: the arm only, no glass or text
        HOST.renderFrame(0f);
        assertTrue(RenderLog.texts(MonJobsTest.GLASS).isEmpty());
        assertTrue(RenderLog.vertices(MonJobsTest.GLASS) > 0);
        // At 66 blocks the glass pass logs no vertices at all.
        HOST.moveTo(-98.5, 63, 7.5 + 66, 180, 0);
        HOST.renderFrame(0f);
        assertEquals(0, RenderLog.vertices(MonJobsTest.GLASS));
    }

    @Test
    void surveillanceMountsDropsAndScreenStates() {
        BlockPos floor = new BlockPos(-50, 63, 10);
        HOST.moveTo(-49.5, 63, 7.5, 0, 0);
        HOST.tick(1);
        // A monitor placed on open ground takes face=floor and facing=north; the state string pins
        // both properties.
        assertEquals("vectoritems:surveillance_monitor[face=floor,facing=north]",
                HOST.placeAnywhere(new ItemStack(VectorItems.SURVEILLANCE_MONITOR_ITEM), floor).toString());
        BlockPos ceil = new BlockPos(-46, 64, 10);
        // The stone above ceil is the ceiling monitor's support: the DOWN-face placement hangs the
        // monitor under it, and removing the stone must drop the monitor.
        HOST.level.setBlockAndUpdate(ceil.above(), Blocks.STONE.defaultBlockState());
        HOST.place(new ItemStack(VectorItems.SURVEILLANCE_MONITOR_ITEM), ceil.above(), Direction.DOWN);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        assertEquals("ceiling", HOST.level.getBlockState(ceil).getValue(SurveillanceMonitorBlock.FACE).getSerializedName());
        HOST.level.setBlockAndUpdate(ceil.above(), Blocks.AIR.defaultBlockState());
        HOST.tick(1);
        assertTrue(HOST.clientLevel.getBlockState(ceil).isAir(), "dropped without its support");

        BlockPos m = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, -40, 10);
        BlockPos u = camera(new BlockPos(-37, 63, 6), true);
        HOST.moveTo(-39.5, 63, 7.5, 180, 0);
        HOST.renderFrame(0f);
        // Before the first frame the screen reports its state; watch then waits for the F1 footer,
        // the sign that a frame arrived.
        assertTrue(RenderLog.texts(SURV).containsAll(List.of("REC", "AWAITING FRAME", "SCAN NEVER RAN")), RenderLog.texts(SURV).toString());
        watch(SURV, "· F1 ·", 80);
        // Removing the camera block switches the screen to LOST while it keeps showing the last
        // frame it got.
        HOST.level.setBlockAndUpdate(u, Blocks.AIR.defaultBlockState());
        HOST.tick(10);
        List<String> t = watch(SURV, "LOST", 0);
        assertTrue(t.containsAll(List.of("SIGNAL LOST", "LAST FRAME HELD")), t.toString());
        // The footer keeps the lost camera's position, CAM -37,63,6, with whatever frame number it
        // had reached.
        assertTrue(MonJobsTest.footer(t).matches("CAM -37,63,6 · LOST · F\\d+ · 9216px · QUAD 9216q"), t.toString());
        HOST.moveTo(-39.5, 63, m.getZ() - 42, 0, 0); // beyond 40 blocks: not drawn
        HOST.renderFrame(0f);
        assertTrue(RenderLog.of(SURV).isEmpty());
    }

    @Test
    void bigDisplayKeepsItsHalvesTogether() {
        // The display fills two cells: the foot, and the head one block west of it.
        BlockPos foot = new BlockPos(0, 63, 50), head = foot.west();
        HOST.moveTo(0.5, 63, 47.5, 0, 20);
        HOST.tick(1);
        // Stone in the head cell must make the placement fail and leave the foot empty.
        HOST.level.setBlockAndUpdate(head, Blocks.STONE.defaultBlockState());
        HOST.tick(1);
        assertEquals(InteractionResult.FAIL, HOST.place(new ItemStack(VectorItems.BIG_DISPLAY_ITEM), foot.below(), Direction.UP));
        assertTrue(HOST.level.getBlockState(foot).isAir(), "head cell taken: refused");
        HOST.level.setBlockAndUpdate(head, Blocks.AIR.defaultBlockState());
        HOST.tick(1);
        // Breaking the head, in survival and then in creative, must also remove the foot; creative
        // is on only for the break and switched back before the tick.
        for (boolean creative : new boolean[] {false, true}) {
            HOST.place(new ItemStack(VectorItems.BIG_DISPLAY_ITEM), foot.below(), Direction.UP);
            HOST.player.setCreative(creative);
            HOST.breakBlock(head);
            HOST.player.setCreative(false);
            HOST.tick(1);
            assertTrue(HOST.clientLevel.getBlockState(foot).isAir(), "head broken, creative " + creative);
        }
        HOST.place(new ItemStack(VectorItems.BIG_DISPLAY_ITEM), foot.below(), Direction.UP);
        HOST.tick(1);
        HOST.moveTo(0.5, 63, 47.5 - 60, 0, 0); // beyond 56 blocks: not drawn
        HOST.renderFrame(0f);
        assertTrue(RenderLog.of("BigDisplayRenderer").isEmpty());
        HOST.moveTo(0.5, 63, 47.5, 0, 20);
        // Breaking the foot, the other half, must remove the head too.
        HOST.breakBlock(foot);
        HOST.tick(1);
        assertTrue(HOST.clientLevel.getBlockState(head).isAir(), "foot broken");
    }

    @Test
    void plainArmSneakUseIsConsumedWhileTheUsTogglesRec() {
        BlockPos plain = new BlockPos(40, 63, 10);
        HOST.moveTo(40.5, 63, 7.5, 0, 30);
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.SERVO_ARM_ITEM), plain.below(), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        // A sneak-use on a plain servo arm is used up without changing it: the saved Tool value
        // stays 0 and the arm does not become a camera.
        use(plain, Direction.UP, true);
        assertEquals(0, HOST.level.getBlockEntity(plain).saveWithoutMetadata(HOST.level.registryAccess()).getInt("Tool"));
        assertFalse(((ServoArmBlockEntity) HOST.level.getBlockEntity(plain)).isCamera());
        BlockPos u = camera(new BlockPos(44, 63, 10), true);
        // On a recording camera arm the same sneak-use toggles REC: it reports REC OFF, plays the
        // hat note at u and stops recording.
        int from = HOST.level.sounds.size();
        use(u, Direction.UP, true);
        assertEquals("U  REC  OFF", bar());
        assertTrue(MonJobsTest.played(from, SoundEvents.NOTE_BLOCK_HAT.value(), u));
        assertFalse(((ServoArmBlockEntity) cbe(u)).recording());
    }

    @Test
    void recordingOnlyWhileRecAndClosedWhenTheFeedGoesSilent() throws Exception {
        onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, 80, 10);
        // idle is a standby camera; u is only a position here, for the recording camera placed
        // later.
        BlockPos idle = camera(new BlockPos(83, 63, 6), false), u = new BlockPos(87, 63, 6);
        // Old recording folders are cleared first, so the null check and the file checks below see
        // only this run.
        MonJobsTest.clearRecordings(idle);
        HOST.moveTo(80.5, 63, 7.5, 180, 0);
        HOST.tick(11);
        watch(SURV, "never", 24);
        assertNull(recording(idle), "standby camera: never scanned nor recorded");
        // The standby camera is removed and a recording camera placed at u.
        HOST.level.setBlockAndUpdate(idle, Blocks.AIR.defaultBlockState());
        camera(u, true);
        MonJobsTest.clearRecordings(u);
        HOST.moveTo(80.5, 63, 7.5, 180, 0);
        HOST.tick(11);
        watch(SURV, "· F1 ·", 80);
        use(u, Direction.UP, true); // REC off: no more frames
        // playback.html belongs in u's recording folder; turning REC off must not write it
        // straight away.
        Path html = recording(u).resolve("playback.html");
        // No page 150 ticks after REC off, but one after 180: the recording is closed only once
        // the feed has stayed silent for a while.
        HOST.tick(150);
        assertFalse(Files.exists(html));
        HOST.tick(30);
        // The loop waits up to 100 × 20 ms = 2 s of wall time for the page, so the write may
        // finish off the tick thread.
        for (int i = 0; i < 100 && !Files.exists(html); i++) Thread.sleep(20);
        // The page is titled with the camera's coordinates, and the log holds a row for frame 1
        // after its first line.
        assertTrue(Files.readString(html).contains("<title>CAM 87 63 6"));
        assertTrue(Files.readString(html.resolveSibling("log.csv")).contains("\n1,"));
    }

    @Test
    void cameraViewExits() {
        BlockPos m = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, 120, 10);
        BlockPos u = camera(new BlockPos(123, 63, 6), false);
        HOST.moveTo(120.5, 63, 7.5, 180, 0);
        HOST.renderFrame(0f); // the screen links the camera
        List<String> exits = new ArrayList<>();
        InputConstants.press(InputConstants.KEY_LALT, true); // held since before entry: does not exit
        use(m, Direction.NORTH, false);
        HOST.tick(1);
        assertTrue(CamView.active());
        // Only a fresh press of ALT after entry exits the view: release, press, then release.
        InputConstants.press(InputConstants.KEY_LALT, false);
        HOST.tick(1);
        InputConstants.press(InputConstants.KEY_LALT, true);
        HOST.tick(1);
        InputConstants.press(InputConstants.KEY_LALT, false);
        // Each exit leaves a CAM VIEW line in the action bar; all of them are checked together at
        // the end.
        exits.add(bar());
        // Re-entered, the view is left again by a sneak, giving the SHIFT exit.
        use(m, Direction.NORTH, false);
        HOST.sneak(true);
        HOST.tick(1);
        HOST.sneak(false);
        exits.add(bar());
        use(m, Direction.NORTH, false);
        // Moving far up takes the player out of the camera's range.
        HOST.moveTo(120.5, 170, 7.5, 180, 0);
        HOST.tick(1);
        exits.add(bar());
        HOST.moveTo(120.5, 63, 7.5, 180, 0);
        use(m, Direction.NORTH, false);
        // Death exits the view; health is restored at once so the player can go on acting.
        HOST.player.setHealth(0);
        HOST.tick(1);
        HOST.player.setHealth(20);
        exits.add(bar());
        HOST.tick(1);
        use(m, Direction.NORTH, false);
        // 300 blocks away, the camera's chunk is no longer loaded.
        HOST.moveTo(420.5, 63, 7.5, 180, 0);
        HOST.tick(1);
        exits.add(bar());
        HOST.moveTo(120.5, 63, 7.5, 180, 0);
        HOST.tick(2);
        use(m, Direction.NORTH, false);
        // Replacing the camera with a plain servo arm ends the feed, giving SIGNAL LOST.
        HOST.level.setBlockAndUpdate(u, VectorItems.SERVO_ARM.defaultBlockState());
        HOST.tick(1);
        exits.add(bar());
        use(m, Direction.NORTH, false); // the screen still links it, but it is no camera now
        assertFalse(CamView.active());
        assertEquals("▬ CAM VIEW  ·  CAMERA OFFLINE", chat());
        assertEquals(List.of("RELEASED (ALT)", "RELEASED (SHIFT)", "OUT OF RANGE 96M", "OPERATOR DOWN", "CHUNK UNLOADED", "SIGNAL LOST"),
                exits.stream().map(s -> s.replace("▬ CAM VIEW  ·  ", "")).toList());
        // Restoring the camera block lets the screen enter the view again.
        HOST.level.setBlockAndUpdate(u, VectorItems.SERVO_ARM_U.defaultBlockState());
        HOST.tick(1);
        use(m, Direction.NORTH, false);
        assertTrue(CamView.active());
        HOST.startWorld("mon-rules"); // the client ticks once without a world in between: WORLD CHANGED
        assertFalse(CamView.active());
    }

    @Test
    void camAimIsCheckedOnTheServerAndSentOnlyWhenAUseFixesTheCamera() {
        BlockPos m = onWall(VectorItems.SURVEILLANCE_MONITOR_ITEM, 160, 10);
        BlockPos u = camera(new BlockPos(163, 63, 6), false), plain = new BlockPos(166, 63, 6);
        HOST.place(new ItemStack(VectorItems.SERVO_ARM_ITEM), plain.below(), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        ServoArmBlockEntity cam = (ServoArmBlockEntity) HOST.level.getBlockEntity(u);
        // Three aims the server must refuse: a NaN yaw, a target that is a plain arm, and a sender
        // more than 120 blocks away; none of them gives either arm a fix.
        ClientPlayNetworking.send(new CamNet.CamAimPayload(u, Float.NaN, 0f));
        ClientPlayNetworking.send(new CamNet.CamAimPayload(plain, 10f, 0f));
        HOST.tick(1);
        HOST.moveTo(163.5, 63 + 125, 3.5, 0, 0); // more than 120 blocks from the camera
        ClientPlayNetworking.send(new CamNet.CamAimPayload(u, 10f, 0f));
        HOST.tick(1);
        assertFalse(cam.hasCamFix());
        assertFalse(((ServoArmBlockEntity) HOST.level.getBlockEntity(plain)).hasCamFix());
        HOST.moveTo(160.5, 63, 7.5, 180, 0);
        use(m, Direction.NORTH, false); // view a SWEEP camera: the arrow keys do not aim it
        InputConstants.press(InputConstants.KEY_RIGHT, true);
        HOST.tick(6);
        InputConstants.press(InputConstants.KEY_RIGHT, false);
        assertFalse(cam.hasCamFix());
        use(m, Direction.NORTH, false);
        // Near the camera the payload is accepted and normalised: yaw 370 becomes 10, and pitch 80
        // is clamped to the camera's upper pitch limit.
        ClientPlayNetworking.send(new CamNet.CamAimPayload(u, 370f, 80f));
        HOST.tick(1);
        assertEquals(10f, cam.camFixYaw(), 1e-4);
        assertEquals(cam.camPitchLimitMax(), cam.camFixPitch(), 1e-4);
        use(u, Direction.UP, false); // SWEEP -> FIXED sends the pose
        // The pose the use sends replaces the 10° fix, so the yaw moves by more than a degree.
        assertTrue(Math.abs(cam.camFixYaw() - 10f) > 1f);
        float fixed = cam.camFixYaw();
        use(u, Direction.UP, false); // FIXED -> TRACK and TRACK -> SWEEP send nothing
        use(u, Direction.UP, false);
        // The two further uses bring the mode back round to SWEEP and leave the fixed yaw
        // untouched.
        assertEquals(fixed, cam.camFixYaw());
        assertEquals(ServoArmBlockEntity.CAM_SWEEP, cam.camMode());
    }
}
