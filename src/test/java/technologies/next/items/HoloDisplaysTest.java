/*
 * Drives a booted game host through placing, clicking and rendering the themed holo displays, the
 * emitter and the console link, then checks action-bar read-outs, played sounds, saved and
 * client-side block-entity data, and the extent and colour of what each renderer drew. One static
 * host and one world, started once before all tests, are shared by every test, so each test builds
 * at its own coordinates to stay clear of the others. Helpers move the player, tick, and read back
 * server state (H.level), client state (H.clientLevel) or the render-log section named after a
 * renderer. frame, box and share turn logged vertices into block-local boxes and colour shares.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.minecraft.core.Direction.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import technologies.next.items.client.HoloTheme;

/** HOLO-1..5 and HOLO-11: the themed displays, the emitter, banner, pillar and wall panel, and the link state. */
class HoloDisplaysTest {
    /**
     * Static, so every test in the class works in the one world started by world(); the run
     * directory is resolved against the working directory.
     */
    static final Host H = Host.boot(Path.of("target", "test-run").toAbsolutePath());

    /**
     * Section names under which RenderLog files each renderer's texts and meshes; the texts and
     * geometry helpers look output up by these.
     */
    static final String EMITTER = "HoloEmitterRenderer", BANNER = "HoloCeilingBannerRenderer",
            PILLAR = "HoloPillarDisplayRenderer", PANEL = "HoloWallPanelRenderer";

    @BeforeAll
    static void world() { H.startWorld("holo-displays"); }

    /**
     * Ticks once after the use so the action bar, sounds and synced block entity can be read by
     * the caller; returns the server's result of the use itself, e.g. SUCCESS or PASS.
     */
    static InteractionResult use(BlockPos p, Direction face, ItemStack held) {
        H.hold(held);
        InteractionResult r = H.use(p, face);
        H.tick(1);
        return r;
    }
    static String bar() { return H.clientPlayer.lastActionBar(); }
    static void stone(BlockPos p) { set(p, Blocks.STONE.defaultBlockState()); }
    /**
     * Ticks after the change so neighbour updates, such as a display dropping off a removed
     * support, have run before the caller checks gone().
     */
    static void set(BlockPos p, BlockState st) { H.level.setBlockAndUpdate(p, st); H.tick(1); }
    /** From (x, 63, z), looking by yaw and pitch, places an item against a face of a block. */
    static BlockState placeOn(double x, double z, float yaw, float pitch, Item item, BlockPos support, Direction face) {
        H.moveTo(x, 63, z, yaw, pitch);
        H.place(new ItemStack(item), support, face);
        H.tick(1);
        // The cell beside the support on that face; it is air when the placement was refused,
        // which is how the refusal cases are detected.
        return H.level.getBlockState(support.relative(face));
    }
    /**
     * Requires air on both server and client, so a removal only counts once the client has caught
     * up.
     */
    static boolean gone(BlockPos p) { return H.level.getBlockState(p).isAir() && H.clientLevel.getBlockState(p).isAir(); }
    /**
     * Server-side saved tag without id and position, where keys such as Theme and Tint are read;
     * there must be a block entity at p.
     */
    static CompoundTag nbt(BlockPos p) { return H.level.getBlockEntity(p).saveWithoutMetadata(H.level.registryAccess()); }
    /** Stands at (x, 63, z) looking by yaw, renders a frame and answers a renderer's texts. */
    static List<String> seen(double x, double z, float yaw, String section) {
        H.moveTo(x, 63, z, yaw, 0);
        H.renderFrame(0f);
        return RenderLog.texts(section);
    }
    static int soundCount() { return H.level.sounds.size(); }
    /**
     * Last entry of the server level's recorded sounds; callers compare sizes taken before an
     * action to tell whether anything played.
     */
    static Level.Sound lastSound() { return H.level.sounds.get(H.level.sounds.size() - 1); }

    /** Renders a frame; answers the vertices a renderer drew around a block: {x, y, z relative to it, rgb}. */
    static List<double[]> frame(String section, BlockPos at) {
        H.renderFrame(0f);
        // Logged vertex positions are camera-relative, so adding the camera position and
        // subtracting the block corner yields block-local coordinates; e.g. x -0.2 with the camera
        // at 40.7 and the block at 40 gives 0.5.
        Vec3 cam = H.mc.gameRenderer.getMainCamera().getPosition();
        List<double[]> out = new ArrayList<>();
        for (RenderLog.Mesh m : RenderLog.meshes(section))
            for (var v : m.vertices()) {
                // The colour keeps only its low 24 bits, so alpha plays no part in the colour
                // checks.
                double[] q = {v.x + cam.x - at.getX(), v.y + cam.y - at.getY(), v.z + cam.z - at.getZ(), v.color & 0xFFFFFF};
                // Keeps vertices whose local coordinates lie strictly between -1 and 2 on every
                // axis, i.e. the block and one block around it, which leaves out displays built
                // further along the row.
                if (Math.abs(q[0] - 0.5) < 1.5 && Math.abs(q[1] - 0.5) < 1.5 && Math.abs(q[2] - 0.5) < 1.5) out.add(q);
            }
        return out;
    }
    /**
     * Bounds as {minX, minY, minZ, maxX, maxY, maxZ}; an empty list returns the ±1e9 sentinels
     * unchanged, which then fail any position check.
     */
    static double[] box(List<double[]> vs) {
        double[] b = {1e9, 1e9, 1e9, -1e9, -1e9, -1e9};
        for (double[] q : vs)
            for (int i = 0; i < 3; i++) { b[i] = Math.min(b[i], q[i]); b[i + 3] = Math.max(b[i + 3], q[i]); }
        return b;
    }
    /** The share of the vertices whose colour is within 1 per channel of {@code rgb}. */
    static double share(List<double[]> vs, int rgb) {
        // Dividing by at least 1 makes an empty list give 0 rather than NaN.
        return vs.stream().filter(q -> near((int) q[3], rgb)).count() / (double) Math.max(1, vs.size());
    }
    static boolean near(int a, int b) {
        // Compares the three colour bytes (shifts 0, 8 and 16) one by one; e.g. 0xECF2F6 and
        // 0xEDF2F5 are near, while 0xECF2F6 and 0xECF2F8 differ by 2 in the low byte and are not.
        for (int s = 0; s < 24; s += 8) if (Math.abs((a >> s & 255) - (b >> s & 255)) > 1) return false;
        return true;
    }

    @Test
    void holo1DyeSetsThemeAndReadoutOnEveryThemedDisplay() {
        BlockPos banner = new BlockPos(40, 65, 40), pillar = new BlockPos(44, 63, 40), big = new BlockPos(49, 63, 40),
                monitor = new BlockPos(53, 63, 40), panel = new BlockPos(57, 64, 40);
        // The banner hangs from a block above and the wall panel needs a wall, so each gets stone
        // first; the panel is placed on that stone's north face so its screen faces north, toward
        // the player rows at z 37.5.
        stone(banner.above());
        stone(panel.south());
        placeOn(40.5, 37.5, 0, 0, VectorItems.HOLO_CEILING_BANNER_ITEM, banner.above(), DOWN);
        placeOn(44.5, 37.5, 0, 0, VectorItems.HOLO_PILLAR_DISPLAY_ITEM, pillar.below(), UP);
        placeOn(49.5, 37.5, 0, 0, VectorItems.BIG_DISPLAY_ITEM, big.below(), UP);
        placeOn(53.5, 37.5, 0, 0, VectorItems.SURVEILLANCE_MONITOR_ITEM, monitor.below(), UP);
        placeOn(57.5, 37.5, 0, 0, VectorItems.HOLO_WALL_PANEL_ITEM, panel.south(), NORTH);

        // {clicked block, block holding the theme, label, read-out}
        Object[][] displays = {
                {banner, banner, "BANNER", "BANNER  DUAL FACE  NORTH / SOUTH  ·  THEME "},
                {pillar.above(), pillar, "PILLAR", "PILLAR  FIXED  NORTH  ·  THEME "},
                {big, big, "DISPLAY", "DISPLAY  FIXED  NORTH  ·  1850 x 1000  ·  THEME "},
                {monitor, monitor, "WALL PANEL", "WALL PANEL  FLOOR  NORTH  ·  THEME "},
                {panel, panel, "WALL PANEL", "WALL PANEL  FLUSH  NORTH  ·  THEME "}};
        // For each display, a bare-hand use shows the full read-out ending in the default WHITE
        // theme, red dye switches it to RED without using up dye, and a second bare-hand use shows
        // the read-out ending in RED. Only the pillar is clicked on a block (its upper half) other
        // than the one holding the theme.
        for (Object[] d : displays) {
            BlockPos hit = (BlockPos) d[0], core = (BlockPos) d[1];
            // Stands at z 37.5, north of the row at z 40, in line with the clicked block.
            H.moveTo(hit.getX() + 0.5, 63, 37.5, 0, 0);
            assertEquals(InteractionResult.SUCCESS, use(hit, NORTH, ItemStack.EMPTY), d[2].toString());
            assertEquals(d[3] + "WHITE", bar());
            assertEquals(SoundEvents.AMETHYST_BLOCK_STEP, lastSound().sound());

            use(hit, NORTH, new ItemStack(Items.RED_DYE, 3));
            assertEquals(d[2] + "  THEME  RED", bar());
            assertEquals(SoundEvents.AMETHYST_BLOCK_CHIME, lastSound().sound());
            // Exact float comparison: the chime must be played at pitch 1.4.
            assertEquals(1.4f, lastSound().pitch());
            assertEquals(3, H.player.getMainHandItem().getCount(), "dye is not used up");
            // Theme 1 is RED here; the client copy proves the change was sent, the saved tag
            // proves it is stored.
            assertEquals(1, ((HoloDisplayBlockEntity) H.clientLevel.getBlockEntity(core)).theme(), "synced");
            assertEquals(1, nbt(core).getInt("Theme"));

            use(hit, NORTH, ItemStack.EMPTY);
            assertEquals(d[3] + "RED", bar());
        }
    }

    @Test
    void holo1RepeatedOrOtherDyeAndUnclampedThemeFallBack() {
        BlockPos panel = new BlockPos(57, 64, 46);
        stone(panel.south());
        placeOn(57.5, 43.5, 0, 0, VectorItems.HOLO_WALL_PANEL_ITEM, panel.south(), NORTH);
        use(panel, NORTH, new ItemStack(Items.GREEN_DYE));
        assertEquals("WALL PANEL  THEME  GREEN", bar());
        int sounds = soundCount();
        // The same dye a second time leaves the theme alone: the read-out adds UNCHANGED and the
        // sound count must not grow.
        use(panel, NORTH, new ItemStack(Items.GREEN_DYE));
        assertEquals("WALL PANEL  THEME  GREEN  (UNCHANGED)", bar());
        assertEquals(sounds, soundCount(), "no chime when nothing changes");
        // a dye that names no theme passes on to the read-out; so does any other item
        for (var other : List.of(Items.CYAN_DYE, Items.AMETHYST_SHARD)) {
            use(panel, NORTH, new ItemStack(other));
            assertEquals("WALL PANEL  FLUSH  NORTH  ·  THEME GREEN", bar());
            // Each pass-through use plays exactly one sound, the read-out's, so the running count
            // rises by one per item.
            assertEquals(++sounds, soundCount());
        }
        // a stored theme out of range is kept as loaded; the read-out and the screen fall back to WHITE
        CompoundTag bad = new CompoundTag();
        bad.putInt("Theme", 9);
        // Loads the out-of-range tag straight into both the server and the client copy, bypassing
        // the dye path, so both sides hold 9.
        for (Level l : new Level[]{H.level, H.clientLevel}) l.getBlockEntity(panel).loadWithComponents(bad, l.registryAccess());
        assertEquals(9, nbt(panel).getInt("Theme"));
        use(panel, NORTH, ItemStack.EMPTY);
        assertEquals("WALL PANEL  FLUSH  NORTH  ·  THEME WHITE", bar());
        // More than 30% of the nearby panel vertices must lie within 1 per channel of 0xECF2F6,
        // the colour taken here as the WHITE palette.
        assertTrue(share(frame(PANEL, panel), 0xECF2F6) > 0.3, "drawn in the WHITE palette");
    }

    @Test
    void holo2EmitterMountsCyclesTintProjectsAlongItsLensAndPassesOtherItems() {
        BlockPos floor = new BlockPos(40, 63, 52);
        // Placed on top of a block while looking down 30 degrees, which must give the FLOOR mount.
        assertEquals("FLOOR", placeOn(40.5, 49.5, 0, 30, VectorItems.HOLO_EMITTER_ITEM, floor.below(), UP).getValue(HoloEmitterBlock.FACE).name());
        // Expected colours by tint 0..3; tint 0 uses the shared theme colour from
        // HoloTheme.themeIce().
        int[] rgb = {HoloTheme.themeIce(), 0x8FD8F2, 0xEEF7FC, 0xE0392E};
        String[] names = {"THEME", "CYAN", "WHITE", "RED"};
        // Each pass checks tint t-1, then a bare-hand use steps it to t mod 4; e.g. at t 4 RED
        // (tint 3) is drawn and the use wraps to names[0], THEME, which the saved Tint of 0
        // afterwards confirms.
        for (int t = 1; t <= 4; t++) {
            int tint = t - 1;
            assertEquals(tint, ((HoloEmitterBlockEntity) H.clientLevel.getBlockEntity(floor)).tint());
            List<double[]> vs = frame(EMITTER, floor);
            double[] b = box(vs);
            assertTrue(share(vs, rgb[tint]) > 0.9, "hologram in tint " + names[tint]);
            // Lowest vertex 3/16 above the block floor, top above 0.8 and x kept within 0.2..0.8,
            // i.e. projected straight up from the centre.
            assertEquals(3 / 16.0, b[1], 0.01, "from the nub top");
            assertTrue(b[4] > 0.8 && b[0] > 0.2 && b[3] < 0.8, "straight up");
            use(floor, UP, ItemStack.EMPTY);
            assertEquals("EMITTER  TINT  " + names[t % 4], bar());
            assertEquals(1.6f, lastSound().pitch());
        }
        assertEquals(0, nbt(floor).getInt("Tint"));
        for (var other : List.of(Items.GREEN_DYE, Items.AMETHYST_SHARD)) assertEquals(InteractionResult.PASS, use(floor, UP, new ItemStack(other)));
        use(floor, UP, new ItemStack(Items.RED_DYE));
        assertEquals(1, nbt(floor).getInt("Tint"), "an accepted dye steps the tint");
        // Moves 57 blocks south (z 109.5 against 52); the client still holds the block entity, yet
        // nothing is drawn near the block.
        H.moveTo(40.5, 63, 109.5, 0, 0);
        H.tick(1);
        assertTrue(H.clientLevel.getBlockEntity(floor) != null);
        assertTrue(frame(EMITTER, floor).isEmpty(), "nothing beyond 48 blocks");

        BlockPos wall = new BlockPos(44, 64, 52);
        stone(wall.west());
        // The player at x 47.5 is east of the block and looks west (yaw 90) at the stone's east
        // face, so the emitter's direction is EAST.
        BlockState ws = placeOn(47.5, 52.5, 90, 0, VectorItems.HOLO_EMITTER_ITEM, wall.west(), EAST);
        assertEquals(EAST, HoloEmitterBlock.getDirection(ws));
        double[] b = box(frame(EMITTER, wall));
        // Lowest x at 7/16 is the lens plane; the projection reaches past x 1.0 while y stays
        // within 0.2..0.8.
        assertEquals(7 / 16.0, b[0], 0.01, "lens 7 px out");
        assertTrue(b[3] > 1.0 && b[1] > 0.2 && b[4] < 0.8, "projected east");

        BlockPos ceiling = new BlockPos(48, 65, 52);
        stone(ceiling.above());
        // Looking up (pitch -80) at the underside of the stone mounts the emitter facing DOWN.
        assertEquals(DOWN, HoloEmitterBlock.getDirection(placeOn(48.5, 51.5, 0, -80, VectorItems.HOLO_EMITTER_ITEM, ceiling.above(), DOWN)));
        b = box(frame(EMITTER, ceiling));
        // Top vertex at 9/16 and geometry below the block floor (y < 0) show it projects downward.
        assertEquals(9 / 16.0, b[4], 0.01);
        assertTrue(b[1] < 0, "projected down");
        set(ceiling.above(), Blocks.AIR.defaultBlockState());
        assertTrue(gone(ceiling), "falls without its mount");
    }

    @Test
    void holo3BannerHangsUnderABlockAndDrawsTheFaceTowardTheCamera() {
        BlockPos b = new BlockPos(40, 65, 100);
        // Placed on top of the block two below b, so into the cell under b, with nothing overhead:
        // refused, the cell stays air.
        assertTrue(placeOn(42.5, 100.5, 0, 0, VectorItems.HOLO_CEILING_BANNER_ITEM, b.below().below(), UP).isAir(), "no ceiling");
        stone(b.above());
        BlockState st = placeOn(40.5, 97.5, 0, -20, VectorItems.HOLO_CEILING_BANNER_ITEM, b.above(), DOWN);
        assertEquals(NORTH, st.getValue(HoloCeilingBannerBlock.FACING));
        // The banner has an empty collision shape, so nothing blocks movement through it.
        assertTrue(st.getCollisionShape(H.level, b).isEmpty());
        use(b, NORTH, new ItemStack(Items.BLUE_DYE));

        // Stands three blocks north at z 97.5, looking south at the banner's north face.
        H.moveTo(40.5, 63, 97.5, 0, 0);
        List<double[]> vs = frame(BANNER, b);
        double[] box = box(vs);
        List<String> front = RenderLog.texts(BANNER);
        // Only the face toward the camera is drawn, so a single header text appears.
        assertTrue(front.contains("FACE NORTH") && !front.contains("FACE SOUTH"), front.toString());
        assertEquals(1, front.stream().filter("VX CEILING BANNER"::equals).count(), "one face");
        // Vertical span 4.28/16 to 11/16 and width 1.2 along x, wider than the block.
        assertEquals(4.28 / 16, box[1], 0.01);
        assertEquals(11 / 16.0, box[4], 0.01);
        assertEquals(1.2, box[3] - box[0], 0.02);
        assertTrue(share(vs, 0x6ABCE8) > 0.2, "drawn in the BLUE palette");
        // From the south side (z 103.5, yaw 180) only the SOUTH face is drawn.
        List<String> back = seen(40.5, 103.5, 180, BANNER);
        assertTrue(back.contains("FACE SOUTH") && !back.contains("FACE NORTH"), back.toString());

        set(b.above(), Blocks.AIR.defaultBlockState());
        assertTrue(gone(b), "dropped without support");
    }

    @Test
    void holo4PillarPlacesTwoBlocksBreaksWholeAndShowsBothFaces() {
        BlockPos p = new BlockPos(48, 63, 60);
        placeOn(48.5, 57.5, 0, 30, VectorItems.HOLO_PILLAR_DISPLAY_ITEM, p.below(), UP);
        // Checked on the client, so the placed upper half is also synced.
        assertEquals(DoubleBlockHalf.UPPER, H.clientLevel.getBlockState(p.above()).getValue(HoloPillarDisplayBlock.HALF));
        // Only the lower half carries a block entity; the upper half has none.
        assertTrue(H.level.getBlockEntity(p) instanceof HoloPillarDisplayBlockEntity);
        assertNull(H.level.getBlockEntity(p.above()));

        List<String> front = seen(48.5, 57.5, 0, PILLAR);
        assertTrue(front.containsAll(List.of("VX PILLAR DISPLAY", "NAV", "VITALS", "STORAGE", "MOTION", "PERF", "SIGNAGE")), front.toString());
        // From the south (z 63.5, yaw 180) the rear shows the type plate instead of the front
        // header.
        List<String> rear = seen(48.5, 63.5, 180, PILLAR);
        assertTrue(rear.contains("TYPE SI-PLR-1550") && !rear.contains("VX PILLAR DISPLAY"), rear.toString());

        // Breaking the upper half must take the base with it.
        assertTrue(H.breakBlock(p.above()));
        H.tick(1);
        assertTrue(gone(p), "the base goes with the top");
    }

    @Test
    void holo4PillarRefusedWithoutRoomOrSupportAndDropsWhole() {
        BlockPos roofed = new BlockPos(52, 63, 60);
        stone(roofed.above());
        // Stone above takes the cell the upper half needs, so placement is refused.
        assertTrue(placeOn(52.5, 57.5, 0, 30, VectorItems.HOLO_PILLAR_DISPLAY_ITEM, roofed.below(), UP).isAir(), "cell above taken");
        // Placing at y 319 would put the upper half at y 320; the test expects a refusal at the
        // build limit.
        BlockPos top = new BlockPos(56, 319, 60);
        stone(top.below());
        // Placed with H.place directly because placeOn always stands the player at y 63.
        H.moveTo(56.5, 318, 58.5, 0, 60);
        H.place(new ItemStack(VectorItems.HOLO_PILLAR_DISPLAY_ITEM), top.below(), UP);
        H.tick(1);
        assertTrue(H.level.getBlockState(top).isAir(), "at the build limit");
        BlockPos side = new BlockPos(60, 65, 60);
        stone(side.north());
        // Placed against the south face of stone two blocks up, so the pillar would stand over
        // air: refused.
        assertTrue(placeOn(60.5, 63.5, 180, 0, VectorItems.HOLO_PILLAR_DISPLAY_ITEM, side.north(), SOUTH).isAir(), "no floor under it");

        BlockPos raised = new BlockPos(64, 65, 60);
        stone(raised.below());
        // Stands on a raised stone; removing that stone must drop both halves.
        placeOn(64.5, 57.5, 0, 30, VectorItems.HOLO_PILLAR_DISPLAY_ITEM, raised.below(), UP);
        set(raised.below(), Blocks.AIR.defaultBlockState());
        assertTrue(gone(raised) && gone(raised.above()), "drops whole");

        BlockPos c = new BlockPos(68, 63, 60);
        placeOn(68.5, 57.5, 0, 30, VectorItems.HOLO_PILLAR_DISPLAY_ITEM, c.below(), UP);
        // Creative breaking of the top must still clear the base; survival is restored before
        // ticking so later steps run as before.
        H.player.setCreative(true);
        H.breakBlock(c.above());
        H.player.setCreative(false);
        H.tick(1);
        assertTrue(gone(c) && gone(c.above()), "creative break of the top");
        BlockPos far = new BlockPos(72, 63, 60);
        placeOn(72.5, 57.5, 0, 30, VectorItems.HOLO_PILLAR_DISPLAY_ITEM, far.below(), UP);
        // Stands 57 blocks south of the pillar; the client keeps the block entity but the renderer
        // draws nothing.
        H.moveTo(72.5, 63, 60.5 + 57, 180, 0);
        H.tick(1);
        assertTrue(H.clientLevel.getBlockEntity(far) != null);
        assertTrue(frame(PILLAR, far).isEmpty(), "nothing beyond 56 blocks");
    }

    @Test
    void holo5WallPanelHangsOnAWallWithItsScreenByTheSupport() {
        BlockPos floorOnly = new BlockPos(40, 63, 70);
        // A wall panel placed on a floor is refused.
        assertTrue(placeOn(40.5, 67.5, 0, 30, VectorItems.HOLO_WALL_PANEL_ITEM, floorOnly.below(), UP).isAir(), "wall-only");

        BlockPos p = new BlockPos(44, 64, 70);
        stone(p.east());
        // The player at x 41.5 looks east (yaw -90) at the west face of stone to the east; the
        // panel then faces WEST, away from its wall.
        BlockState st = placeOn(41.5, 70.5, -90, 0, VectorItems.HOLO_WALL_PANEL_ITEM, p.east(), WEST);
        assertEquals(WEST, st.getValue(HoloWallPanelBlock.FACING));
        use(p, WEST, ItemStack.EMPTY);
        assertEquals("WALL PANEL  FLUSH  WEST  ·  THEME WHITE", bar());

        double[] box = box(frame(PANEL, p));
        List<String> t = RenderLog.texts(PANEL);
        assertTrue(t.containsAll(List.of("VX WALL PANEL", "NAV", "CHRONO", "ENV", "THREAT", "STORAGE", "WALL FLUSH WEST")), t.toString());
        // Screen x between 0.78 and 0.9, close to the east side where the wall is; it spans 1.35
        // along z and 0.75 in height.
        assertTrue(box[0] > 0.78 && box[3] < 0.9, "screen 2.2 px off the wall");
        assertEquals(1.35, box[5] - box[2], 0.01);
        assertEquals(0.75, box[4] - box[1], 0.01);

        // x -3.5 is 47.5 blocks west of the panel.
        H.moveTo(-3.5, 63, 70.5, -90, 0);
        H.tick(1);
        assertTrue(frame(PANEL, p).isEmpty(), "nothing beyond 40 blocks");
        set(p.east(), Blocks.AIR.defaultBlockState());
        assertTrue(gone(p), "dropped with its wall");
    }

    @Test
    void holo11LinkStateFollowsLitConsoleOrGogglesAndThemeComesFromConfig() {
        // The panel's viewing spot (40.5, 77.5) is 10 blocks from the console along x; the console
        // starts unlit.
        BlockPos p = new BlockPos(40, 64, 80), console = new BlockPos(50, 63, 78);
        stone(p.south());
        placeOn(40.5, 77.5, 0, 0, VectorItems.HOLO_WALL_PANEL_ITEM, p.south(), NORTH);
        placeOn(50.5, 75.5, 0, 30, VectorItems.HOLO_CONSOLE_ITEM, console.below(), UP);
        // Eleven ticks let the client's periodic link lookup run before the frame is read.
        H.tick(11);
        List<String> off = seen(40.5, 77.5, 0, PANEL);
        assertTrue(off.contains("LINK STANDBY") && off.contains("SCAN LINK OFF"), off.toString());
        use(console, UP, ItemStack.EMPTY);
        H.tick(11);
        List<String> on = seen(40.5, 77.5, 0, PANEL);
        assertTrue(on.contains("LINK ONLINE") && !on.contains("SCAN LINK OFF"), "lit console 10 blocks away: " + on);
        // At z 47.5 the player is about 30 blocks from the console, so the lit console no longer
        // counts.
        H.moveTo(40.5, 63, 47.5, 0, 0);
        H.tick(11);
        assertTrue(seen(40.5, 47.5, 0, PANEL).contains("LINK STANDBY"), "the console is 30 blocks away");
        // Goggles are put on the client player only, and the frame is rendered without a tick.
        H.clientPlayer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(VectorItems.SCAN_GOGGLES));
        assertTrue(seen(40.5, 47.5, 0, PANEL).contains("LINK ONLINE"), "goggles worn");
        H.clientPlayer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // Switches the console back off, which shows the STANDBY read-out.
        use(console, UP, ItemStack.EMPTY);
        assertEquals("CONSOLE  STANDBY", bar());
        // the shared theme is the config's key; unknown keys read as ice
        String key = technologies.next.items.client.HoloConfig.get().theme;
        assertEquals(HoloTheme.REGISTRY.containsKey(key) ? key : "ice", HoloTheme.current().key());
    }
}
