/*
 * Checks the edge rules of the holo-map blocks and the terrain atlas through one shared host and
 * world. Cases cover view packets and their clamps, when the map screen opens, ops-table placement
 * and breaking, and hologram drawing under each option. They also cover holo-table range and
 * walls, how the server serves atlas chunks, and how the client takes tiles and marks. Tests send
 * real payloads both ways, place and break blocks and move the player. They then read block-entity
 * fields, render-log counts and texts, and client chunk provenance; one test stops and reopens the
 * world.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import technologies.next.items.OpsTableBlock.TablePart;
import technologies.next.items.client.ClientAtlas;
import technologies.next.items.client.HoloMapScreen;
import technologies.next.items.client.TerrainSource;

/** The rules, branches and error paths the MAP jobs rest on. */
class MapChecksTest {
    /**
     * Shared host with its run directory under target; WORLD names the save that world() starts
     * and the stamp test reopens.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    static final String WORLD = "map-checks";
    /**
     * Dimension id that aims atlas requests and tiles at the overworld.
     */
    static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    @BeforeAll
    static void world() { HOST.startWorld(WORLD); }

    /**
     * Stands the player 3 blocks north of the cell, facing south and 30 degrees down, and places
     * the item on the ground block there. Empties the hand so later uses are bare-handed, then
     * returns the placed block's position.
     */
    static BlockPos placeAt(net.minecraft.world.item.Item item, int x, int z) {
        HOST.moveTo(x + 0.5, Host.GROUND, z - 2.5, 0, 30);
        HOST.tick(1);
        HOST.place(new ItemStack(item), new BlockPos(x, Host.GROUND - 1, z), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        return new BlockPos(x, Host.GROUND, z);
    }

    /**
     * Renders one frame at partial tick 0.5 and returns the vertex count the named section logged,
     * so option effects compare as numbers.
     */
    static int frame(String section) {
        HOST.renderFrame(0.5f);
        return RenderLog.vertices(section);
    }

    /**
     * Provenance the client's terrain source reports for a chunk, used to see which atlas tiles
     * arrived.
     */
    static TerrainSource.Prov prov(int cx, int cz) { return new TerrainSource.Cursor(HOST.clientLevel).chunk(cx, cz); }

    @Test
    void viewPacketAndScreenRules() {
        BlockPos core = placeAt(VectorItems.OPS_TABLE_ITEM, -12, -12);
        var table = (OpsTableBlockEntity) HOST.level.getBlockEntity(core);
        // an out-of-range scale is ignored, offsets are clamped to the block's own limit (768 for the table)
        ClientPlayNetworking.send(new HoloMapNet.ViewPayload(core, 9, 900, -5, 77));
        HOST.tick(1);
        assertEquals(List.of(0, 768, -5, 77), List.of(table.scaleIndex(), table.offX(), table.offZ(), table.opts()));
        // from more than 24 blocks away the packet is dropped
        HOST.moveTo(-12.5, Host.GROUND, 14.5, 0, 0);
        ClientPlayNetworking.send(new HoloMapNet.ViewPayload(core, 1, 1, 1, 1));
        HOST.tick(1);
        assertEquals(List.of(0, 768, -5, 77), List.of(table.scaleIndex(), table.offX(), table.offZ(), table.opts()));
        // a packet aimed at a block that is no projector changes nothing
        HOST.moveTo(-11.5, Host.GROUND, -14.5, 0, 0);
        ClientPlayNetworking.send(new HoloMapNet.ViewPayload(core.below(), 1, 1, 1, 1));
        HOST.tick(1);
        // the plain projector clamps to 384
        BlockPos p = placeAt(VectorItems.HOLO_MAP_PROJECTOR_ITEM, -16, -12);
        var proj = (HoloMapProjectorBlockEntity) HOST.level.getBlockEntity(p);
        // Both offsets exceed the plain projector's limit and clamp to -384 and 384, while scale 3
        // is kept.
        ClientPlayNetworking.send(new HoloMapNet.ViewPayload(p, 3, -900, 400, HoloOpts.DEFAULT));
        HOST.tick(1);
        assertEquals(List.of(3, -384, 384), List.of(proj.scaleIndex(), proj.offX(), proj.offZ()));
        HOST.breakBlock(p);
        // the screen opens only for an empty main hand, not sneaking; its scale buttons send nothing before SET
        HOST.hold(new ItemStack(Items.MAP));
        HOST.use(core, Direction.UP);
        assertNull(HOST.mc.screen);
        HOST.hold(ItemStack.EMPTY);
        // A bare-handed sneak-use opens no screen either.
        HOST.sneak(true);
        HOST.use(core, Direction.UP);
        HOST.sneak(false);
        HOST.tick(1);
        assertNull(HOST.mc.screen);
        HOST.use(core.west(), Direction.UP);   // the RIGHT cell opens the core's map
        assertInstanceOf(HoloMapScreen.class, HOST.mc.screen);
        // Choosing a scale button only marks it on the screen; the table still reads index 0 until
        // SET sends it.
        assertTrue(HOST.press("  R384M"));
        HOST.tick(1);
        assertEquals(0, table.scaleIndex());
        assertTrue(HOST.press("SET"));
        HOST.tick(1);
        assertEquals(List.of(5, 0, 0), List.of(table.scaleIndex(), table.offX(), table.offZ()));   // sneak-use had homed it
        // Closes the screen so it does not carry into later tests.
        HOST.mc.setScreen(null);
    }

    @Test
    void opsTablePlacementAndBreakRules() {
        // a companion cell that is not replaceable refuses the placement
        HOST.moveTo(12.5, Host.GROUND, -14.5, 0, 30);
        HOST.tick(1);
        HOST.level.setBlockAndUpdate(new BlockPos(12, Host.GROUND, -11), Blocks.STONE.defaultBlockState());   // BACK
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.OPS_TABLE_ITEM), new BlockPos(12, Host.GROUND - 1, -12), Direction.UP);
        HOST.tick(1);
        // Neither the core nor the cell west of it was placed, and the stone is untouched.
        assertTrue(HOST.level.getBlockState(new BlockPos(12, Host.GROUND, -12)).isAir());
        assertTrue(HOST.level.getBlockState(new BlockPos(11, Host.GROUND, -12)).isAir());
        assertTrue(HOST.level.getBlockState(new BlockPos(12, Host.GROUND, -11)).is(Blocks.STONE));
        // placed looking west, the table faces east: RIGHT is north, BACK is west
        HOST.moveTo(22.5, Host.GROUND, -11.5, 90, 30);
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.OPS_TABLE_ITEM), new BlockPos(20, Host.GROUND - 1, -12), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        BlockPos core = new BlockPos(20, Host.GROUND, -12);
        assertEquals(Direction.EAST, HOST.level.getBlockState(core).getValue(OpsTableBlock.FACING));
        assertEquals(TablePart.RIGHT, HOST.level.getBlockState(core.north()).getValue(OpsTableBlock.PART));
        assertEquals(TablePart.DIAG, HOST.level.getBlockState(core.north().west()).getValue(OpsTableBlock.PART));
        // corePos maps a companion cell back to its core; here the west (BACK) cell resolves to
        // the core.
        assertEquals(core, OpsTableBlock.corePos(HOST.level.getBlockState(core.west()), core.west()));
        // a creative player breaking a companion cell takes the core (and so the whole table) with it
        HOST.player.setCreative(true);
        // Events are cleared so only those from this break are checked.
        HOST.level.events.clear();
        HOST.breakBlock(core.west());
        HOST.player.setCreative(false);
        HOST.tick(1);
        // After one tick all four cells read as air on the client side too.
        for (BlockPos at : List.of(core, core.north(), core.west(), core.north().west()))
            assertTrue(HOST.clientLevel.getBlockState(at).isAir(), at.toShortString());
        // The break is reported as a level event at the core's position with the breaking player
        // excluded.
        assertTrue(HOST.level.events.stream().anyMatch(e -> e.pos().equals(core) && e.except() == HOST.player));
    }

    @Test
    void hologramHonoursOptionsAndSize() {
        BlockPos p = placeAt(VectorItems.HOLO_MAP_PROJECTOR_ITEM, 14, 14);
        // the player stands inside the map's window (placeAt left it 3 blocks north)
        var be = (HoloMapProjectorBlockEntity) HOST.level.getBlockEntity(p);
        String sec = "HoloMapProjectorRenderer";
        // square holds the vertex count at the default options, the baseline below; ^ flips one
        // flag of the default and | sets one.
        int d = HoloOpts.DEFAULT, square = frame(sec);
        be.applyOpts(d ^ HoloOpts.SQUARE); HOST.tick(1);
        assertTrue(frame(sec) < square);                                    // round map: fewer cells, a ring
        be.applyOpts(d | HoloOpts.HIDE_NATURE); HOST.tick(1);
        assertTrue(frame(sec) < square / 2);                                // grass and stone are nature
        be.applyOpts(d | HoloOpts.HIDE_ENTS); HOST.tick(1);
        // Hiding entities removes exactly 8 vertices from the baseline.
        assertEquals(square - 8, frame(sec));                               // the player's column
        be.applyOpts(d ^ HoloOpts.RULER); HOST.tick(1);
        assertTrue(frame(sec) < square);
        assertEquals(List.of("HOLO MAP · CLOSE"), RenderLog.texts(sec));
        be.applyOpts(d | HoloOpts.LINK); HOST.tick(1);
        assertTrue(frame(sec) > square * 2);                                // ribs along both axes
        // Cut level 1 adds a second text line with the range and a cut of +8 m.
        be.applyOpts(HoloOpts.withCut(d, 1)); HOST.tick(1);
        frame(sec);
        assertEquals(List.of("HOLO MAP · CLOSE", "R24M · CUT +8M"), RenderLog.texts(sec));
        int eco, std, fine;
        // Each quality level is applied and drawn in turn; eco, the default and fine must rise in
        // vertex count in that order.
        be.applyOpts(HoloOpts.withQuality(d, HoloOpts.Q_ECO)); HOST.tick(1); eco = frame(sec);
        be.applyOpts(d); HOST.tick(1); std = frame(sec);
        be.applyOpts(HoloOpts.withQuality(d, HoloOpts.Q_FINE)); HOST.tick(1); fine = frame(sec);
        assertTrue(eco < std && std < fine, eco + " " + std + " " + fine);
        // the same view on the three sizes: the larger projectors draw more cells
        int[] sized = new int[3];
        var blocks = List.of(VectorItems.HOLO_MAP_PROJECTOR, VectorItems.HOLO_MAP_PROJECTOR_LARGE, VectorItems.HOLO_MAP_PROJECTOR_GRAND);
        for (int i = 0; i < 3; i++) {
            // Swapping the block brings a new block entity, so it is fetched again and given the
            // same view before drawing.
            HOST.level.setBlockAndUpdate(p, blocks.get(i).defaultBlockState());
            be = (HoloMapProjectorBlockEntity) HOST.level.getBlockEntity(p);
            be.applyView(1, 0, 0);   // 48 m: cells across grow with the size
            HOST.tick(1);
            sized[i] = frame(sec);
        }
        assertTrue(sized[0] < sized[1] && sized[1] < sized[2], java.util.Arrays.toString(sized));
        // be is now the grand projector; with power flipped off it draws under a quarter of the
        // small one's count and shows STANDBY.
        be.applyOpts(d ^ HoloOpts.POWER); HOST.tick(1);
        assertTrue(frame(sec) < sized[0] / 4);
        assertEquals(List.of("HOLO MAP · STANDBY"), RenderLog.texts(sec));
        HOST.breakBlock(p);
        HOST.tick(1);
    }

    @Test
    void holoTableRangeAndBlockers() {
        BlockPos p = new BlockPos(-20, Host.GROUND, 20);
        HOST.moveTo(-19.5, Host.GROUND, 16.5, 0, 10);
        // placeAnywhere puts the table at p directly, with the player 3.5 blocks north of it.
        HOST.placeAnywhere(new ItemStack(VectorItems.HOLO_TABLE_ITEM), p);
        HOST.tick(1);
        String sec = "HoloTableRenderer";
        int open = frame(sec);
        // Stone fills the eight cells around the block above the table, leaving the cell straight
        // above open.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (dx != 0 || dz != 0) HOST.level.setBlockAndUpdate(p.offset(dx, 1, dz), Blocks.STONE.defaultBlockState());
        HOST.tick(61);
        assertTrue(frame(sec) < open / 2, "walled in: " + RenderLog.vertices(sec) + " of " + open);
        // z 90.5 is 70.5 blocks from the table at z 20, so the frame draws nothing for it.
        HOST.moveTo(-19.5, Host.GROUND, 90.5, 0, 10);   // more than 64 blocks away
        HOST.tick(1);
        assertEquals(0, frame(sec));
        // Brings the player back to the origin for the tests that follow.
        HOST.moveTo(0.5, Host.GROUND, 0.5, 0, 10);
        HOST.tick(1);
    }

    @Test
    void atlasServingRules() throws InterruptedException {
        HOST.moveTo(400.5, Host.GROUND, 0.5, 0, 10);   // the chunks around the origin, sampled since, unload
        HOST.tick(130);   // the client's own windows expire, so only these requests are in play
        TerrainAtlas a = TerrainAtlas.current();
        // Keys of the 81 chunks from -4 to 4 on both axes, the area around the origin.
        long[] stored = new long[81];
        int n = 0;
        for (int cz = -4; cz <= 4; cz++) for (int cx = -4; cx <= 4; cx++) stored[n++] = AtlasPlan.key(cx, cz);
        // another dimension than the player's: dropped
        long got = ClientAtlas.received();
        ClientPlayNetworking.send(new AtlasNet.Want(ResourceLocation.withDefaultNamespace("the_nether"), stored));
        HOST.tick(3);
        assertEquals(got, ClientAtlas.received());
        // stored chunks go out at most 5 a tick (9000 raw bytes a seat)
        ClientPlayNetworking.send(new AtlasNet.Want(OVERWORLD, stored));
        // The first tick lets the request arrive; after it, each of four ticks brings exactly 5
        // tiles.
        HOST.tick(1);
        for (int i = 0; i < 4; i++) {
            got = ClientAtlas.received();
            HOST.tick(1);
            assertEquals(5, ClientAtlas.received() - got);
        }
        // never generated chunks are answered as such and stay ungenerated on the server
        long ungen = a.statUngen;
        int chunks = HOST.level.getChunkSource().getLoadedChunksCount();
        // Two chunks far from anything loaded, at x 300 and 301 on z 300.
        ClientPlayNetworking.send(new AtlasNet.Want(OVERWORLD, new long[]{AtlasPlan.key(300, 300), AtlasPlan.key(301, 300)}));
        // Ticks and sleeps 3 ms per round, up to 100 rounds, until the later chunk reads
        // UNGENERATED, giving the answer time to come back.
        for (int i = 0; i < 100 && prov(301, 300) != TerrainSource.Prov.UNGENERATED; i++) { HOST.tick(1); Thread.sleep(3); }
        assertEquals(TerrainSource.Prov.UNGENERATED, prov(300, 300));
        assertEquals(TerrainSource.Prov.UNGENERATED, prov(301, 300));
        // Both chunks add to the atlas's ungenerated tally, while the server loaded and saved none
        // of them.
        assertEquals(ungen + 2, a.statUngen);
        assertEquals(chunks, HOST.level.getChunkSource().getLoadedChunksCount());
        assertFalse(HOST.level.getChunkSource().chunkMap.isSaved(new ChunkPos(300, 300)));
    }

    @Test
    void clientAtlasTileRules() throws Exception {
        // The client's current mark; tiles carrying another mark are refused.
        String mark = ClientAtlas.mark();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // Two ungenerated-chunk records go into one deflated stream; closing the try block
        // finishes it before its bytes are taken.
        try (DataOutputStream o = new DataOutputStream(new DeflaterOutputStream(blob))) {
            AtlasChunk.ungenerated(900, 900, 1).write(o);
            AtlasChunk.ungenerated(901, 900, 1).write(o);
        }
        // tiles of another mark are dropped
        ServerPlayNetworking.send(HOST.player, new AtlasNet.Tiles("another-mark", OVERWORLD, 2, blob.toByteArray()));
        HOST.tick(1);
        assertEquals(TerrainSource.Prov.UNKNOWN, prov(900, 900));
        // a blob shorter than its count keeps what was read
        ServerPlayNetworking.send(HOST.player, new AtlasNet.Tiles(mark, OVERWORLD, 3, blob.toByteArray()));
        HOST.tick(1);
        assertEquals(TerrainSource.Prov.UNGENERATED, prov(901, 900));
        // a new mark drops what the stores held
        ServerPlayNetworking.send(HOST.player, new AtlasNet.Hello("another-mark"));
        HOST.tick(1);
        assertEquals("another-mark", ClientAtlas.mark());
        assertEquals(TerrainSource.Prov.UNKNOWN, prov(901, 900));
        // Sends the original mark back so the client ends the test holding it again.
        ServerPlayNetworking.send(HOST.player, new AtlasNet.Hello(mark));
        HOST.tick(1);
    }

    @Test
    void unreadableStampIssuesANewMark() throws Exception {
        // The atlas stamp file inside the world's save folder.
        Path stamp = HOST.gameDir.resolve("saves").resolve(WORLD).resolve("data/vectoritems/atlas/stamp");
        String mark = TerrainAtlas.mark();
        HOST.stopWorld();
        // The garbage is written while the world is stopped, so reopening reads it.
        Files.writeString(stamp, "not a mark\n");
        HOST.reopenWorld(WORLD);
        String fresh = TerrainAtlas.mark();
        assertNotEquals(mark, fresh);
        // Parsing the mark as a UUID and printing it back gives the same text, so the new mark is
        // a canonical UUID string.
        assertEquals(fresh, UUID.fromString(fresh).toString());
        // The client now holds the same fresh mark.
        assertEquals(fresh, ClientAtlas.mark());
    }
}
