/*
 * Drives each holo-map job through the booted host the way a player would: placing projectors and
 * ops tables, using and sneak-using them, clicking the map screen, and ticking and rendering
 * frames. Each test then checks several things: server and client block entity fields, saved NBT,
 * action-bar text and sounds, RenderLog texts and vertex counts, and the atlas region files
 * written under the world save. All tests share one host and one world started before them, and
 * each builds at its own coordinates. The helpers place items, render frames, poll until
 * background atlas work finishes, and count client chunks still of unknown provenance.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import technologies.next.items.OpsTableBlock.TablePart;
import technologies.next.items.client.ClientAtlas;
import technologies.next.items.client.HoloMapScreen;
import technologies.next.items.client.TerrainSource;

/** MAP-1..8: one run of each map job through the stand-in host, as a player would drive it. */
class MapJobsTest {
    /**
     * Booted when the class loads, with its game directory under target/test-run; every test here
     * drives this one host.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    static final String WORLD = "map-jobs";

    /**
     * The world is started once for the class, so blocks placed by one test stay in it for later
     * tests.
     */
    @BeforeAll
    static void world() { HOST.startWorld(WORLD); }

    /** Places a block item on the ground at (x, 63, z) from three blocks north of it, looking south. */
    static BlockPos placeAt(Item item, int x, int z) {
        HOST.moveTo(x + 0.5, Host.GROUND, z - 2.5, 0, 30);
        HOST.tick(1);
        // The item is placed against the top face of the block below GROUND, so it lands at
        // GROUND; the hand is then emptied so that later use() calls act bare-handed.
        HOST.place(new ItemStack(item), new BlockPos(x, Host.GROUND - 1, z), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        // One more tick lets the client level receive the placed block before callers inspect it.
        HOST.tick(1);
        return new BlockPos(x, Host.GROUND, z);
    }

    static boolean tiles() {
        // Renders one frame and reports whether the map screen section blitted any dynamic texture
        // with the holo-map prefix, meaning baked terrain tiles exist.
        HOST.renderFrame(0.5f);
        return RenderLog.of("screen HoloMapScreen").stream().anyMatch(e -> e.what().startsWith("blit minecraft:dynamic/vectoritems_holo_map_"));
    }

    static List<String> frame(String section) {
        // Renders a frame at partial tick 0.5 and returns the texts logged under that section for
        // that frame.
        HOST.renderFrame(0.5f);
        return RenderLog.texts(section);
    }

    /** Ticks (letting the atlas threads work) until the condition holds, at most {@code max} ticks. */
    static void tickUntil(BooleanSupplier done, int max, Runnable each) throws InterruptedException {
        // Stops as soon as done holds. Each runs at i = 0, 40, 80 …, so max 400 gives up to 10
        // runs, and the 3 ms sleeps give background threads wall-clock time.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            if (i % 40 == 0) each.run();
            HOST.tick(1);
            Thread.sleep(3);
        }
    }

    static int unknownChunks(int cx0, int cz0, int cx1, int cz1) {
        // Counts over the inclusive rectangle of chunk coordinates on the client side; for
        // example, 123..126 by -2..1 covers 16 chunks.
        TerrainSource.Cursor cur = new TerrainSource.Cursor(HOST.clientLevel);
        int n = 0;
        for (int cz = cz0; cz <= cz1; cz++)
            for (int cx = cx0; cx <= cx1; cx++) if (cur.chunk(cx, cz) == TerrainSource.Prov.UNKNOWN) n++;
        return n;
    }

    @Test
    void map1ProjectorSizesAndSneakUseRecentres() {
        // span starts at 1 and is compared and then incremented per item, so the three projectors
        // must report spans 1, 2 and 3 in list order.
        float span = 1f;
        for (Item item : List.of(VectorItems.HOLO_MAP_PROJECTOR_ITEM, VectorItems.HOLO_MAP_PROJECTOR_LARGE_ITEM,
                VectorItems.HOLO_MAP_PROJECTOR_GRAND_ITEM)) {
            // The cast binds to span before the multiply, so the blocks go to x = 11, 14 and 17.
            BlockPos p = placeAt(item, 8 + (int) span * 3, -8);
            BlockState st = HOST.level.getBlockState(p);
            assertEquals(Direction.NORTH, st.getValue(HoloMapProjectorBlock.FACING));   // the player faced south
            assertEquals(span++, ((HoloMapProjectorBlock) st.getBlock()).span());
            // A freshly placed projector saves scale index 0, zero offsets and the default option
            // bits.
            assertEquals("{Scale=0, OffX=0, OffZ=0, Opts=8289}",
                    HOST.level.getBlockEntity(p).saveWithoutMetadata(HOST.level.registryAccess()).toString());
        }
        // The first, span-1 projector.
        BlockPos p = new BlockPos(11, Host.GROUND, -8);
        var be = (HoloMapProjectorBlockEntity) HOST.level.getBlockEntity(p);
        // Sets scale 1 and offset (30, -12) directly on the server entity so there is an offset to
        // recentre.
        be.applyView(1, 30, -12);
        HOST.tick(1);
        assertEquals(InteractionResult.SUCCESS, HOST.use(p, Direction.UP));   // plain click: nothing else
        // Closes whatever screen is open so the sneak-use below reaches the block.
        HOST.mc.setScreen(null);
        assertEquals(30, be.offX());
        HOST.sneak(true);
        // Cleared so that index 0 is the sound of the sneak-use.
        HOST.level.sounds.clear();
        assertEquals(InteractionResult.SUCCESS, HOST.use(p, Direction.UP));
        HOST.sneak(false);
        HOST.tick(1);
        var client = (HoloMapProjectorBlockEntity) HOST.clientLevel.getBlockEntity(p);
        // The sneak-use zeroes both offsets on the server, the tick carries them to the client,
        // and scale index 1 is kept.
        assertEquals(List.of(0, 0, 0, 0, 1), List.of(be.offX(), be.offZ(), client.offX(), client.offZ(), client.scaleIndex()));
        var sound = HOST.level.sounds.get(0);
        assertEquals("minecraft:block.amethyst_block.step", sound.sound().getLocation().toString());
        assertEquals(List.of(0.55f, 0.72f), List.of(sound.volume(), sound.pitch()));
        var msg = HOST.clientPlayer.actionBar.get(HOST.clientPlayer.actionBar.size() - 1);
        assertEquals("MAP  OFFSET  HOME", msg.getString());
        assertSame(ChatFormatting.AQUA, msg.getStyle().color());
    }

    @Test
    void map2OpsTableIsOneTwoByTwoBlock() {
        // Core cell at (-8, GROUND, -8), with the player facing south so the table faces NORTH.
        BlockPos core = placeAt(VectorItems.OPS_TABLE_ITEM, -8, -8);
        for (TablePart part : TablePart.values()) {
            BlockPos at = OpsTableBlock.cellOf(core, Direction.NORTH, part);
            assertEquals(part, HOST.level.getBlockState(at).getValue(OpsTableBlock.PART));
            // Only the CORE cell carries a block entity; the other parts are plain block states.
            assertEquals(part == TablePart.CORE, HOST.level.getBlockEntity(at) instanceof OpsTableBlockEntity, part.name());
            assertTrue(HOST.clientLevel.getBlockState(at).is(VectorItems.OPS_TABLE));
        }
        // With facing NORTH, DIAG lies one west and one south of the core: (-8, -8) becomes (-9,
        // -7).
        assertEquals(new BlockPos(-9, Host.GROUND, -7), OpsTableBlock.cellOf(core, Direction.NORTH, TablePart.DIAG));
        var be = (OpsTableBlockEntity) HOST.level.getBlockEntity(core);
        be.applyView(5, 700, -800);
        // Scale 5 gives a 384 m range; offX 700 is kept while offZ -800 comes back as -768.
        assertEquals(List.of(384, 700, -768), List.of(be.rangeMeters(), be.offX(), be.offZ()));
        HOST.sneak(true);
        HOST.level.sounds.clear();
        // Sneak-using a non-core cell still recentres the table's single block entity.
        HOST.use(OpsTableBlock.cellOf(core, Direction.NORTH, TablePart.DIAG), Direction.UP);
        HOST.sneak(false);
        HOST.tick(1);
        assertEquals(List.of(0, 0), List.of(be.offX(), be.offZ()));
        // The table's recentre sound is pitched 0.62, against 0.72 for the projector.
        assertEquals(0.62f, HOST.level.sounds.get(0).pitch());
        assertEquals("MAP  OFFSET  HOME", HOST.clientPlayer.lastActionBar());

        // Breaking one side cell removes all four cells on both server and client, together with
        // the core's block entity.
        assertTrue(HOST.breakBlock(OpsTableBlock.cellOf(core, Direction.NORTH, TablePart.RIGHT)));
        HOST.tick(1);
        for (TablePart part : TablePart.values()) {
            assertTrue(HOST.level.getBlockState(OpsTableBlock.cellOf(core, Direction.NORTH, part)).isAir(), part.name());
            assertTrue(HOST.clientLevel.getBlockState(OpsTableBlock.cellOf(core, Direction.NORTH, part)).isAir(), part.name());
        }
        assertNull(HOST.level.getBlockEntity(core));
    }

    @Test
    void map3MapScreenSendsTheViewToTheServer() throws InterruptedException {
        // Core at (-8, GROUND, 8).
        BlockPos core = placeAt(VectorItems.OPS_TABLE_ITEM, -8, 8);
        var be = (OpsTableBlockEntity) HOST.level.getBlockEntity(core);
        assertEquals(InteractionResult.SUCCESS, HOST.use(core.south(), Direction.UP));   // the BACK cell
        var screen = assertInstanceOf(HoloMapScreen.class, HOST.mc.screen);
        // At scale 0 the heading shows the machine position and a 24 m range.
        assertTrue(frame("screen HoloMapScreen").contains("MACHINE  X -8  Z 8  ·  RANGE 24m"));
        for (int i = 0; i < 200 && !tiles(); i++) Thread.sleep(5);   // terrain tiles bake off the render thread
        assertTrue(tiles());
        HOST.click(screen.width / 2.0 + 40, screen.height / 2.0 + 20, 0);   // pick a target 40 E, 20 S at 1 px a metre
        assertTrue(HOST.press("SET"));
        HOST.tick(1);
        // SET sends the picked offset (40, 20) and leaves the scale at index 0.
        assertEquals(List.of(40, 20, 0), List.of(be.offX(), be.offZ(), be.scaleIndex()));
        double cx = screen.width / 2.0, cy = screen.height / 2.0;
        HOST.scroll(cx, cy, 1);                  // zoom in to 2 px a metre about the centre (-8, 8)
        assertTrue(frame("screen HoloMapScreen").contains("NORTH UP  ·  ZOOM ×2"));
        // Moving left 60 px at 2 px a metre shifts the view 30 m; the click at the centre then
        // picks the point 30 m east and 0 m south.
        HOST.drag(cx, cy, cx - 60, cy, 0, 4);    // pan 30 m east; a drag picks nothing
        HOST.click(cx, cy, 0);
        // The R96M chip picks scale index 2, confirmed by Enter below.
        assertTrue(HOST.press("  R96M"));
        assertTrue(HOST.key(257));   // Enter commits
        assertTrue(HOST.press("· WATER"));
        HOST.tick(1);
        // The committed view is offset (30, 0) at scale index 2, and the WATER toggle has added
        // HIDE_WATER to the default bits.
        assertEquals(List.of(30, 0, 2), List.of(be.offX(), be.offZ(), be.scaleIndex()));
        assertEquals(HoloOpts.DEFAULT | HoloOpts.HIDE_WATER, be.opts());
        assertTrue(HOST.press("HOME"));
        HOST.tick(1);
        var client = (OpsTableBlockEntity) HOST.clientLevel.getBlockEntity(core);
        // HOME zeroes the offsets but keeps scale index 2, which the client copy also shows.
        assertEquals(List.of(0, 0, 2), List.of(be.offX(), client.offZ(), client.scaleIndex()));
        assertTrue(frame("screen HoloMapScreen").contains("HOLO MAP  ·  WIDE"));
        assertTrue(HOST.press("CLOSE"));
        // CLOSE leaves no screen open.
        assertNull(HOST.mc.screen);
    }

    @Test
    void map4ProjectedMapHologram() {
        // Projector at (8, GROUND, 8).
        BlockPos p = placeAt(VectorItems.HOLO_MAP_PROJECTOR_ITEM, 8, 8);
        var be = (HoloMapProjectorBlockEntity) HOST.level.getBlockEntity(p);
        List<String> on = frame("HoloMapProjectorRenderer");
        // Vertex count with the default options, which include POWER.
        int lit = RenderLog.vertices("HoloMapProjectorRenderer");
        assertTrue(on.contains("HOLO MAP · CLOSE") && on.contains("R24M"), on.toString());
        // Clearing only the POWER bit puts the hologram on standby; it then draws over 2000 fewer
        // vertices than when lit.
        be.applyOpts(HoloOpts.DEFAULT & ~HoloOpts.POWER);
        HOST.tick(1);
        assertTrue(frame("HoloMapProjectorRenderer").contains("HOLO MAP · STANDBY"));
        assertTrue(lit - RenderLog.vertices("HoloMapProjectorRenderer") > 2000, "terrain quads: " + lit);
        HOST.breakBlock(p);
        BlockPos core = placeAt(VectorItems.OPS_TABLE_ITEM, 8, 8);   // the ops table draws the same map on its disc
        assertTrue(frame("OpsTableRenderer").contains("HOLO MAP · CLOSE"));
        assertTrue(RenderLog.vertices("OpsTableRenderer") > 2000);
        // Removed and ticked so both sides see the spot empty again.
        HOST.breakBlock(core);
        HOST.tick(1);
    }

    @Test
    void map5AtlasLedgerMarksSamplesAndFlushes() throws Exception {
        // The atlas lives under the world save, in data/vectoritems/atlas.
        Path atlas = HOST.gameDir.resolve("saves").resolve(WORLD).resolve("data/vectoritems/atlas");
        String mark = TerrainAtlas.mark();
        // The server mark must equal the stamp file's contents and the client's mark.
        assertEquals(mark, Files.readString(atlas.resolve("stamp")).trim());
        assertEquals(mark, ClientAtlas.mark());
        TerrainAtlas a = TerrainAtlas.current();
        HOST.moveTo(-1000.5, Host.GROUND, 0.5, 0, 10);   // 81 chunks load there: sampled 2 a tick
        HOST.tick(1);
        // Load events counted after the first tick; three more ticks at 2 samples a tick must add
        // exactly 6.
        long loads = a.statLoadEvents;
        HOST.tick(3);
        assertEquals(loads + 6, a.statLoadEvents);
        // Stopping the world writes the ledger out to region files.
        HOST.stopWorld();
        int entries = 0;
        // x -1000 is chunk -63 and region floor(-63/32) = -2; chunks z -4..4 fall in regions -1
        // and 0.
        for (String r : List.of("r.-2.-1.vat", "r.-2.0.vat")) {   // the regions around x -1000
            Path region = atlas.resolve("minecraft/overworld").resolve(r);
            // A region file that was not written is skipped rather than failing.
            if (Files.exists(region))
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(region)))) {
                    assertEquals(0x56415431, in.readInt());   // VAT1
                    // After the magic, a second int must be 1 and a third gives the entry count,
                    // summed over both regions.
                    assertEquals(1, in.readInt());
                    entries += in.readInt();
                }
        }
        assertTrue(entries >= 8, "entries " + entries);
        HOST.reopenWorld(WORLD);
        // Reopening the world keeps the same mark on server and client.
        assertEquals(mark, TerrainAtlas.mark());
        assertEquals(mark, ClientAtlas.mark());
    }

    @Test
    void map6AtlasServesChunksReadBackFromDisk() throws Exception {
        HOST.moveTo(2000.5, Host.GROUND, 0.5, 0, 10);   // chunks load around x 2000 ...
        HOST.tick(1);
        HOST.moveTo(2300.5, Host.GROUND, 0.5, 0, 10);   // ... and unload again before the ledger sampled most
        HOST.tick(1);
        // Counters taken before the projector asks for terrain, to compare against afterwards.
        TerrainAtlas a = TerrainAtlas.current();
        long disk = a.statDisk, sent = a.statSent;
        // Projector at (2300, GROUND, 3); offset (-300, -3) centres it on (2000, 0), which lies
        // inside chunks 123..126 by -2..1.
        BlockPos p = placeAt(VectorItems.HOLO_MAP_PROJECTOR_ITEM, 2300, 3);
        ((HoloMapProjectorBlockEntity) HOST.level.getBlockEntity(p)).applyView(0, -300, -3);   // aimed at (2000, 0)
        // Waits up to 400 ticks for those 16 chunks to become known, rendering every 40 ticks.
        tickUntil(() -> unknownChunks(123, -2, 126, 1) == 0, 400, () -> HOST.renderFrame(0.5f));
        assertEquals(0, unknownChunks(123, -2, 126, 1));
        assertTrue(a.statDisk > disk, "disk reads: " + (a.statDisk - disk));
        assertTrue(a.statSent > sent);
        // Chunk (124, 0) is saved but not loaded, so its terrain reached the client without a live
        // chunk; statDisk rose as well.
        assertTrue(HOST.level.getChunkSource().chunkMap.isSaved(new net.minecraft.world.level.ChunkPos(124, 0)));
        assertNull(HOST.level.getChunkSource().getChunkNow(124, 0));
    }

    @Test
    void map7ClientAtlasHarvestsAsksAndKeepsTiles() throws Exception {
        // The client atlas must be linked and share the server's mark.
        assertTrue(ClientAtlas.linked());
        assertEquals(TerrainAtlas.mark(), ClientAtlas.mark());
        String dim = "minecraft:overworld";
        HOST.moveTo(-3000.5, Host.GROUND, 0.5, 0, 10);   // a new area: the client samples its loaded chunks
        HOST.tick(1);
        // Count of cached chunks before the next 10 ticks, which must add at least 20.
        long stored = ClientAtlas.cached(dim);
        HOST.tick(10);
        assertTrue(ClientAtlas.cached(dim) - stored >= 20, "harvested " + (ClientAtlas.cached(dim) - stored));
        HOST.moveTo(-3300.5, Host.GROUND, 0.5, 0, 10);   // the area unloads: a few more are sampled as they go
        HOST.tick(1);
        // x -3000 is chunk -188, so the 9 × 9 area -192..-184 by -4..4 is the 81 chunks loaded
        // there; some but not all must be known.
        int known = 81 - unknownChunks(-192, -4, -184, 4);
        assertTrue(known >= 28 && known < 81, "known " + known);
        long received = ClientAtlas.received();
        // Projector at (-3300, GROUND, 3); offset (350, 37) aims at (-2950, 40), which is chunk
        // (-185, 2) inside -186..-183 by 1..4.
        BlockPos p = placeAt(VectorItems.HOLO_MAP_PROJECTOR_ITEM, -3300, 3);
        ((HoloMapProjectorBlockEntity) HOST.level.getBlockEntity(p)).applyView(0, 350, 37);   // aimed at (-2950, 40), the unharvested edge
        tickUntil(() -> unknownChunks(-186, 1, -183, 4) == 0, 400, () -> HOST.renderFrame(0.5f));
        assertEquals(0, unknownChunks(-186, 1, -183, 4));
        // The rest arrived from the server, so the client's received count grows.
        assertTrue(ClientAtlas.received() > received);
        TerrainSource.Cursor cur = new TerrainSource.Cursor(HOST.clientLevel);
        long sampled = 0;
        // Among the 12 chunks at x -186..-184 and z 1..4, at least one keeps the client's own
        // SAMPLED provenance.
        for (int cx = -186; cx <= -184; cx++) for (int cz = 1; cz <= 4; cz++) if (cur.chunk(cx, cz) == TerrainSource.Prov.SAMPLED) sampled++;
        assertTrue(sampled > 0);
        assertTrue(Files.notExists(HOST.gameDir.resolve("vectoritems")));   // single player: the cache stays in memory
    }

    @Test
    void map8HoloTableTerrainHologram() {
        // Holo table at (0, GROUND, 20), placed with the player four blocks north of it.
        BlockPos p = new BlockPos(0, Host.GROUND, 20);
        HOST.moveTo(0.5, Host.GROUND, 16.5, 0, 10);
        assertSame(VectorItems.HOLO_TABLE, HOST.placeAnywhere(new ItemStack(VectorItems.HOLO_TABLE_ITEM), p).getBlock());
        assertInstanceOf(HoloTableBlockEntity.class, HOST.level.getBlockEntity(p));
        // Two ores 8 blocks down count; the third, 20 blocks down, is outside the scan.
        HOST.level.setBlockAndUpdate(p.offset(3, -8, 0), Blocks.DIAMOND_ORE.defaultBlockState());
        HOST.level.setBlockAndUpdate(p.offset(-3, -8, 2), Blocks.IRON_ORE.defaultBlockState());
        HOST.level.setBlockAndUpdate(p.offset(5, -20, 0), Blocks.IRON_ORE.defaultBlockState());   // below the ±14 reach
        HOST.tick(2);
        assertEquals(List.of("TERRAIN SCAN · R16", "2 ORE · 1089 M³"), frame("HoloTableRenderer"));
        int drawn = RenderLog.vertices("HoloTableRenderer");
        HOST.level.setBlockAndUpdate(p.offset(3, -8, 0), Blocks.STONE.defaultBlockState());
        // 61 ticks is enough to cover the next 60-tick rescan.
        HOST.tick(61);   // rescanned every 60 ticks
        assertEquals(List.of("TERRAIN SCAN · R16", "1 ORE · 1089 M³"), frame("HoloTableRenderer"));
        // One ore fewer means exactly 8 fewer vertices.
        assertEquals(drawn - 8, RenderLog.vertices("HoloTableRenderer"));   // one ore column less
        assertNotEquals(0, drawn);
    }
}
