/*
 * Places info glass blocks, panes and holo consoles in the shared booted host, then reads what
 * their renderers logged: text lines, vertex colours and alpha, vertex heights and vertex counts.
 * Glass cases build walls of blocks and check how touching blocks join into one panel, what its
 * cards read from chests and animals nearby, how alpha fades with distance and which faces are
 * culled. Console cases shorten the configured open time, light the console with a bare-hand use
 * and render frames over real wall-clock time while looking at or away from the shelf, restoring
 * the config in finally blocks.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import technologies.next.items.client.HoloConfig;

/** HOLO-9 info glass blocks and panes; HOLO-10 the holo console and its card fan. */
class HoloGlassConsoleTest {
    static final Host H = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    static final String GLASS = "InfoGlassRenderer", CONSOLE = "HoloConsoleRenderer";

    @BeforeAll
    static void world() { H.startWorld("holo-glass-console"); }

    /**
     * Sets without ticking; wall() ticks once after filling, the other callers tick later.
     */
    static void set(BlockPos p, Block b) { H.level.setBlockAndUpdate(p, b.defaultBlockState()); }
    /**
     * Fills x0..x1 by y 63..y1 at one z, so the wall is (x1 - x0 + 1) wide and (y1 - 62) high;
     * e.g. wall(20, 22, 64, ...) is 3 by 2.
     */
    static void wall(int x0, int x1, int y1, int z, Block b) {
        for (int x = x0; x <= x1; x++)
            for (int y = 63; y <= y1; y++) set(new BlockPos(x, y, z), b);
        H.tick(1);
    }
    /**
     * Stands at (x, 63, z) looking down 30 degrees and places on top of the support.
     */
    static void place(ItemStack st, double x, double z, BlockPos support) {
        H.moveTo(x, 63, z, 0, 30);
        H.place(st, support, Direction.UP);
        H.tick(1);
    }
    static List<String> look(double x, double z) {
        H.moveTo(x, 63, z, 0, 0);
        H.tick(10); // the link state (a lit console near the player) is looked up every 10 client ticks
        H.renderFrame(0f);
        return RenderLog.texts(GLASS);
    }
    /**
     * Highest alpha (the top colour byte) over all vertices of a section, 0 when none were drawn.
     */
    static int maxAlpha(String section) {
        return RenderLog.meshes(section).stream().flatMap(m -> m.vertices().stream()).mapToInt(v -> v.color >>> 24).max().orElse(0);
    }
    /**
     * Lowest vertex height relative to the block: logged y is camera-relative, so camY adds the
     * camera height minus the block's y. Returns 1e9 when nothing was drawn.
     */
    static double minY(String section, BlockPos at) {
        double camY = H.mc.gameRenderer.getMainCamera().getPosition().y - at.getY();
        return RenderLog.meshes(section).stream().flatMap(m -> m.vertices().stream()).mapToDouble(v -> v.y + camY).min().orElse(1e9);
    }
    /** Frames for {@code ms} of wall-clock time; answers the last frame's card texts. */
    static List<String> frames(int ms) {
        // The card fan opens and folds over real time, so frames are rendered about every 30 ms
        // until the deadline; one more frame after the loop provides the texts returned.
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            H.renderFrame(0f);
            // An interrupt is rethrown unchecked so the helper needs no throws clause.
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.nanoTime() < end);
        H.renderFrame(0f);
        return RenderLog.texts(CONSOLE);
    }
    static Object lastSound() { return H.level.sounds.get(H.level.sounds.size() - 1).sound(); }
    static void use(BlockPos p) {
        H.hold(ItemStack.EMPTY);
        H.use(p, Direction.UP);
        H.tick(1);
    }

    @Test
    void holo9InfoGlassShowsAClockAloneAndAPanelAsAUnit() {
        BlockPos single = new BlockPos(0, 63, 10);
        // Index 0 of INFO_GLASS_ITEMS, placed alone.
        place(new ItemStack(VectorItems.INFO_GLASS_ITEMS.get(0)), 0.5, 7.5, single.below());
        List<String> t = look(0.5, 7.5);
        // A lone block shows exactly three lines: the second an hh:mm clock, the third the day and
        // weather.
        assertTrue(t.size() == 3 && t.get(2).equals("DAY 0  ·  CLEAR") && t.get(1).matches("\\d\\d:\\d\\d"), t.toString());

        // Dyed variants are looked up at 1 + the dye id in INFO_GLASS_ALL.
        Block red = VectorItems.INFO_GLASS_ALL.get(1 + DyeColor.RED.getId());
        // A 3 by 2 wall, which must read as one 3×2 panel.
        wall(20, 22, 64, 10, red);
        t = look(21.5, 7.5);
        assertTrue(t.containsAll(List.of("VX INFO GLASS", "3×2  ·  LINK STANDBY", "SKY", "CHRONO", "NAV", "LIGHT", "WAVE", "VITALS")), t.toString());
        assertEquals(1, t.stream().filter("VX INFO GLASS"::equals).count(), "one panel for the six blocks");
        // More than twenty vertices carry 0xFF6A55, the red accent.
        assertTrue(RenderLog.meshes(GLASS).stream().flatMap(m -> m.vertices().stream()).filter(v -> (v.color & 0xFFFFFF) == 0xFF6A55).count() > 20, "red accent");
        // From z 13.5, on the far side of the wall, the same panel is shown.
        assertTrue(look(21.5, 13.5).contains("3×2  ·  LINK STANDBY"), "also from behind");

        // Three panes along x 40..42, each placed on a block at y 62.
        for (int x = 40; x <= 42; x++) place(new ItemStack(VectorItems.INFO_GLASS_PANE_ITEMS.get(0)), x + 0.5, 7.5, new BlockPos(x, 62, 10));
        t = look(41.5, 7.5);
        assertTrue(t.contains("3×1 PANE  ·  LINK STANDBY"), t.toString());
    }

    @Test
    void holo9UnitsCapAtEightCullAgainstGlassAndFadeWithDistance() {
        // Ten blocks in a row at x 60..69 read as 8×1, the cap.
        wall(60, 69, 63, 10, VectorItems.INFO_GLASS);
        List<String> t = look(63.5, 7.5);
        assertTrue(t.contains("8×1  ·  LINK STANDBY"), t.toString());

        // A 4 wide, 4 high wall from y 63 to 66.
        wall(80, 83, 66, 10, VectorItems.INFO_GLASS);
        BlockPos chest = new BlockPos(84, 63, 8);   // the LEFT half of a double chest: read, counted once
        H.level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT));
        H.level.setBlockAndUpdate(chest.east(), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT));
        ((Container) H.level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.COAL, 12));
        // A cow in front of the wall, which the SPECIMEN card reads with a distance ending in M.
        var cow = EntityType.COW.create(H.level);
        cow.moveTo(81.5, 63, 6.5, 0, 0);
        H.level.addFreshEntity(cow);
        H.tick(2);
        t = look(82, 8);
        assertTrue(t.containsAll(List.of("4×4  ·  LINK STANDBY", "STORAGE", "12 IN 1", "SPECIMEN", "COW", "BEARING"))
                && t.stream().anyMatch(l -> l.endsWith("M  FAUNA")), t.toString());

        BlockPos lone = new BlockPos(100, 63, 10);
        H.moveTo(100.5, 63, 7.5, 0, 0);
        H.tick(2);
        set(lone, VectorItems.INFO_GLASS);
        H.tick(1);
        // The player stands 3, 5 and then 7 blocks from the block centre along z; the first alpha
        // is the reference.
        look(100.5, 7.5);
        int near = maxAlpha(GLASS);
        look(100.5, 5.5);
        assertTrue(maxAlpha(GLASS) < near && maxAlpha(GLASS) > 0, "fading from 3 to 6.5 blocks");
        // At 7 blocks no text and no vertices at all.
        assertTrue(look(100.5, 3.5).isEmpty() && RenderLog.vertices(GLASS) == 0, "nothing beyond 6.5 blocks");

        BlockState g = VectorItems.INFO_GLASS.defaultBlockState(), pane = VectorItems.INFO_GLASS_PANES.get(3).defaultBlockState();
        BlockState west = VectorItems.INFO_GLASS_PANES.get(0).defaultBlockState().setValue(CrossCollisionBlock.WEST, true);
        // Info glass skips a face against dyed info glass and vanilla glass, but not against
        // stone.
        assertTrue(g.skipRendering(VectorItems.INFO_GLASS_ALL.get(5).defaultBlockState(), Direction.EAST)
                && g.skipRendering(Blocks.GLASS.defaultBlockState(), Direction.UP) && !g.skipRendering(Blocks.STONE.defaultBlockState(), Direction.EAST));
        // A pane skips its face against a vanilla pane; between two info panes only when both
        // join.
        assertTrue(pane.skipRendering(Blocks.GLASS_PANE.defaultBlockState(), Direction.UP), "vertical faces between panes");
        assertTrue(pane.setValue(CrossCollisionBlock.EAST, true).skipRendering(west, Direction.EAST), "joined panes");
        assertFalse(pane.skipRendering(west, Direction.EAST), "not joined");
    }

    @Test
    void holo10LitConsoleOpensItsCardFanWhenLookedAt() {
        HoloConfig hc = HoloConfig.get();
        // The open time is cut to 200 ms for speed and restored in finally.
        int openMs = hc.holoConsoleOpenMillis;
        hc.holoConsoleOpenMillis = 200;
        try {
            BlockPos c = new BlockPos(0, 63, 40);
            place(new ItemStack(VectorItems.HOLO_CONSOLE_ITEM), 0.5, 36.5, c.below());
            set(c.offset(2, 0, 1), Blocks.CHEST);
            set(c.offset(2, 0, 2), Blocks.BARREL);
            ((Container) H.level.getBlockEntity(c.offset(2, 0, 1))).setItem(0, new ItemStack(Items.COAL, 30));
            set(c.offset(-2, 0, 1), Blocks.FURNACE);
            set(c.offset(-2, -1, 3), Blocks.FARMLAND);
            // Fully grown wheat on farmland, for the crop card.
            H.level.setBlockAndUpdate(c.offset(-2, 0, 3), ((CropBlock) Blocks.WHEAT).getStateForAge(7));
            H.tick(25);
            // The gaze target, 1.1 blocks above the console's centre.
            Vec3 shelf = Vec3.atLowerCornerOf(c).add(0.5, 1.1, 0.5);
            H.lookAt(shelf);
            // Unlit, the console draws nothing at all, even while looked at.
            assertTrue(frames(300).isEmpty() && RenderLog.vertices(CONSOLE) == 0, "unlit: nothing");

            use(c);
            assertEquals("CONSOLE  ONLINE", H.clientPlayer.lastActionBar());
            assertEquals(SoundEvents.BEACON_ACTIVATE, lastSound());
            assertTrue(H.clientLevel.getBlockState(c).getValue(HoloConsoleBlock.LIT));
            H.lookAt(shelf);
            // The cards read two containers (chest and barrel), one furnace, one ripe plant on one
            // plot, and the console's own position 0 63 40.
            List<String> cards = frames(500);
            assertTrue(cards.containsAll(List.of("SURVEY", "STORAGE", "2 BOXES", "SMELTING", "1 FURNACES   FUEL 0s", "CROP",
                    "1 RIPE OF 1   1 PLOTS", "WORKSHOP", "0 63 40")), cards.toString());

            // Turning away (yaw 180) folds the cards within 800 ms, but the lit emitter keeps
            // drawing.
            H.moveTo(0.5, 63, 36.5, 180, 0);
            assertTrue(frames(800).isEmpty(), "folds when not looked at");
            assertTrue(RenderLog.vertices(CONSOLE) > 0, "the lit emitter stays");

            // A second use switches the console off; after that nothing at all is drawn.
            use(c);
            assertEquals("CONSOLE  STANDBY", H.clientPlayer.lastActionBar());
            assertEquals(SoundEvents.BEACON_DEACTIVATE, lastSound());
            H.lookAt(shelf);
            frames(100);
            assertEquals(0, RenderLog.vertices(CONSOLE), "switched off");
        } finally {
            hc.holoConsoleOpenMillis = openMs;
        }
    }

    @Test
    void holo10OpensOnlyWithinTheConfiguredDistanceAndPedestalLiftsTheShelf() {
        HoloConfig hc = HoloConfig.get();
        int openMs = hc.holoConsoleOpenMillis;
        // Both config values are saved and restored in finally, since later cases read the same
        // config.
        double openDist = hc.holoConsoleOpenDistance;
        hc.holoConsoleOpenMillis = 200;
        try {
            BlockPos c = new BlockPos(30, 63, 40), p = new BlockPos(60, 63, 40);
            place(new ItemStack(VectorItems.HOLO_CONSOLE_ITEM), 30.5, 36.5, c.below());
            use(c);
            Vec3 shelf = Vec3.atLowerCornerOf(c).add(0.5, 1.1, 0.5);
            // The player stands 10 blocks north of the console centre.
            H.moveTo(30.5, 63, 40.5 - 10, 0, 0);
            H.lookAt(shelf);
            assertTrue(frames(400).isEmpty(), "beyond the open distance");
            // Lowest vertex of the console's drawing, kept for the pedestal comparison below.
            double consoleLow = minY(CONSOLE, c);
            // Raising the open distance to 11 without anything else opens the fan on the next
            // frames.
            hc.holoConsoleOpenDistance = 11;
            assertTrue(frames(400).contains("SURVEY"), "the config is read live");
            hc.holoConsoleOpenDistance = openDist;
            // At 17 blocks nothing is drawn at all.
            H.moveTo(30.5, 63, 40.5 - 17, 0, 0);
            H.lookAt(shelf);
            frames(100);
            assertEquals(0, RenderLog.vertices(CONSOLE), "beyond fold + 4");

            place(new ItemStack(VectorItems.HOLO_CONSOLE_PEDESTAL_ITEM), 60.5, 36.5, p.below());
            use(p);
            assertTrue(H.level.getBlockState(p).getValue(HoloConsoleBlock.LIT));
            // The pedestal is looked at a higher point, 1.8 blocks up.
            H.lookAt(Vec3.atLowerCornerOf(p).add(0.5, 1.8, 0.5));
            assertTrue(frames(400).contains("OUTPOST"), "a pedestal opens too");
            H.moveTo(60.5, 63, 36.5, 180, 0);
            assertTrue(frames(800).isEmpty());
            // The pedestal's drawing sits 0.875 - 0.1875 = 0.6875 higher than the console's.
            assertEquals(0.875 - 0.1875, minY(CONSOLE, p) - consoleLow, 0.01, "on the taller top");
        } finally {
            hc.holoConsoleOpenMillis = openMs;
            hc.holoConsoleOpenDistance = openDist;
        }
    }
}
