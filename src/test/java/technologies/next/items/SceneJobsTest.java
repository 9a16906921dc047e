/*
 * End-to-end checks that run each holo job through a booted game host, acting as the player would:
 * placing items, right-clicking, ticking the server and client, rendering frames and pressing
 * screen buttons. A single static host is booted when the class loads, and one world is started
 * before any check runs. Each check works at its own far-off coordinates, so chunks, block
 * entities and cached scenes from one check do not reach another. The helpers chain together: go
 * moves and loads chunks, scene places a mount, use clicks it and reads the action bar, and frames
 * polls the render log until a predicate holds.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.InputConstants;

import host.Host;
import host.RenderLog;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.ChestType;
import technologies.next.items.client.SceneClient;
import technologies.next.items.client.SceneHeightScreen;
import technologies.next.items.client.SceneSelectScreen;

/** SCENE-1..9: each job run from the start as the game joins it (placing, right-clicks, ticks, frames, screens). */
class SceneJobsTest {
    /**
     * Booted once in the class initialiser, with an absolute run directory under target/test-run;
     * SceneRulesTest reads this same field, so both classes drive one host.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    /**
     * Dimension id put into every selection made here, so the server resolves it to the loaded
     * overworld.
     */
    static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    /**
     * Render-log section name whose text lines the scene renderer records each frame.
     */
    static final String SCENE_R = "HoloSceneRenderer";

    /**
     * One world for the whole class; scene5 starts it again near its end to drop client state.
     */
    @BeforeAll
    static void world() { HOST.startWorld("scene-jobs"); }

    /** Puts the player at a spot and lets the chunks around it load on both sides. */
    static void go(double x, double z) { HOST.moveTo(x, Host.GROUND, z, 0, 0); HOST.tick(2); }

    /** A holo scene placed on the ground at {@code at}. */
    static BlockPos scene(BlockPos at) {
        // Places against the UP face of the block below, so the mount lands at at itself; the
        // single tick lets the block entity appear on both sides.
        HOST.place(new ItemStack(VectorItems.HOLO_SCENE_ITEM), at.below(), Direction.UP);
        HOST.tick(1);
        // Returning the same position lets callers write scene(new BlockPos(...)) inline.
        return at;
    }

    /** Right-clicks the top of a block holding {@code held}; answers the action-bar line the client shows after. */
    static String use(BlockPos p, ItemStack held) {
        HOST.hold(held);
        HOST.use(p, Direction.UP);
        HOST.tick(1);
        // Only the newest action-bar line is returned, so a click that shows nothing yields the
        // previous line; scene1 checks the map click by comparing the list size instead.
        return HOST.clientPlayer.lastActionBar();
    }

    static void sign(BlockPos p, String text) {
        HOST.level.setBlockAndUpdate(p, Blocks.OAK_SIGN.defaultBlockState());
        ((SignBlockEntity) HOST.level.getBlockEntity(p)).setFrontText(new SignText().setMessage(0, Component.literal(text)));
    }

    static void sleep(long ms) {
        // The checked InterruptedException is rethrown unchecked, so callers need no throws
        // clause.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    /** Ticks and renders frames (short sleeps for the mod's worker threads) until the texts of a section pass. */
    static boolean frames(String section, Predicate<List<String>> check) {
        // At most 300 rounds of tick, 5 ms sleep and frame, so a failing predicate gives up after
        // roughly 1.5 s or more of wall time.
        for (int i = 0; i < 300; i++) {
            HOST.tick(1);
            sleep(5);
            HOST.renderFrame(0.5f);
            // The predicate sees the texts of the frame just drawn, and the loop stops at the
            // first frame that passes.
            if (check.test(RenderLog.texts(section))) return true;
        }
        return false;
    }

    /** Screen point of block (x, z) on a freshly opened area screen centred on {@code pos} (2 px per block). */
    static int sx(BlockPos pos, int x) { return 8 + (HOST.mc.screen.width - 204) / 2 + (x - pos.getX()) * 2; }
    /**
     * Worked example for both helpers: with a screen 404 px wide, sx gives 8 + 200/2 = 108 at
     * pos.getX() and 108 + 7*2 = 122 seven blocks east; with a screen 256 px tall, sy gives 24 +
     * 100 = 124 at pos.getZ().
     */
    static int sy(BlockPos pos, int z) { return 24 + (HOST.mc.screen.height - 56) / 2 + (z - pos.getZ()) * 2; }

    /**
     * The head slot is set on the server player and on the client player, with a copy on the
     * client side so the two players never hold one stack instance.
     */
    static void wear(ItemStack head) {
        HOST.player.setItemSlot(EquipmentSlot.HEAD, head);
        HOST.clientPlayer.setItemSlot(EquipmentSlot.HEAD, head.copy());
    }

    /**
     * Both casts look up the same position, but in separate levels, so server-side values can be
     * compared with what sync delivered to the client.
     */
    static HoloSceneBlockEntity server(BlockPos p) { return (HoloSceneBlockEntity) HOST.level.getBlockEntity(p); }
    static HoloSceneBlockEntity client(BlockPos p) { return (HoloSceneBlockEntity) HOST.clientLevel.getBlockEntity(p); }

    @Test
    void scene1PlaceAndControlTheMount() {
        // The player stands 3.5 blocks north of the mount, inside block 300 63 296, which is what
        // the sneaking aim reports further down.
        go(300.5, 296.5);
        BlockPos p = scene(new BlockPos(300, 63, 300));
        // Placed on a top face, so the mount faces UP, and it is lit on the client as soon as it
        // exists.
        assertEquals(Direction.UP, HOST.level.getBlockState(p).getValue(HoloSceneBlock.FACING));
        assertTrue(HOST.clientLevel.getBlockState(p).getValue(HoloSceneBlock.LIT));
        assertEquals("SCENE  TINT  RED", use(p, new ItemStack(Items.RED_DYE)));
        assertEquals(HoloOpts.M_RED, client(p).mono());
        // The tint change is confirmed by the chime recorded on the server at pitch 1.6.
        assertTrue(HOST.level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.AMETHYST_BLOCK_CHIME && s.pitch() == 1.6f));
        // Per the cycle noted in scene7, one shard takes the default 12 m up to 16 m.
        assertEquals("SCENE  RADIUS  16m", use(p, new ItemStack(Items.AMETHYST_SHARD)));
        assertEquals(16, client(p).radius());
        HOST.sneak(true);
        // An empty sneaking click aims at the player's block, 300 63 296.
        assertEquals("SCENE  AIM  300 63 296", use(p, ItemStack.EMPTY));
        HOST.sneak(false);
        // The aim is kept as an offset from the mount: 296 - 300 = -4 on Z, zero on the other
        // axes.
        assertEquals(List.of(0, 0, -4), List.of(client(p).aimX(), client(p).aimY(), client(p).aimZ()));
        assertEquals("SCENE  STANDBY", use(p, new ItemStack(Items.COAL)));
        assertFalse(HOST.clientLevel.getBlockState(p).getValue(HoloSceneBlock.LIT));
        // An empty hand turns the mount back on, and the line also reports the 16 m radius and 1:1
        // scale set earlier.
        assertEquals("SCENE  ONLINE  —  16m  1:1", use(p, ItemStack.EMPTY));
        // a map: the server only consumes the click, the client opens the area screen
        int said = HOST.clientPlayer.actionBar.size();
        // No new action-bar line may follow the map click, and the mount stays lit from the
        // previous click, so the map neither toggles nor reports.
        use(p, new ItemStack(Items.MAP));
        assertInstanceOf(SceneSelectScreen.class, HOST.mc.screen);
        assertEquals(said, HOST.clientPlayer.actionBar.size());
        assertTrue(HOST.level.getBlockState(p).getValue(HoloSceneBlock.LIT));
        // The screen is closed so that later clicks reach the world and not the screen.
        HOST.mc.setScreen(null);
        var nbt = server(p).saveWithoutMetadata(HOST.level.registryAccess());
        // Exactly these six keys are saved; R is 2 while radius() reports 16, so the tag does not
        // hold metres.
        assertEquals(Set.of("AimX", "AimY", "AimZ", "Mono", "R", "MountV"), nbt.getAllKeys());
        assertEquals(List.of(-4, 2, 2, 2), List.of(nbt.getInt("AimZ"), nbt.getInt("Mono"), nbt.getInt("R"), nbt.getInt("MountV")));
    }

    @Test
    void scene2AreaSelectionScreen() {
        go(600.5, 596.5);
        BlockPos p = scene(new BlockPos(600, 63, 600));
        // Bounds 590..610 are inclusive, a 21 × 21 area; the two ticks let the server take it and
        // sync it back.
        ClientPlayNetworking.send(new SceneNet.Set(p, new SceneSelection("", OVERWORLD, 590, 590, 610, 610, 60, 70, 0)));
        HOST.tick(2);
        assertNotNull(client(p).scene());
        HOST.hold(new ItemStack(Items.MAP));
        HOST.use(p, Direction.UP);
        String sec = "screen SceneSelectScreen";
        HOST.renderFrame(0.5f);
        // 590>>4 = 36 and 610>>4 = 38, giving three chunk columns per axis and CHUNKS 9.
        assertTrue(RenderLog.texts(sec).containsAll(List.of("21 × 21 m", "CHUNKS 9")), RenderLog.texts(sec).toString());
        // The second word of the first blit entry is the texture id; it is kept to check later
        // that the texture is released.
        String tex = RenderLog.of(sec).stream().filter(e -> e.what().startsWith("blit ")).findFirst().orElseThrow().what().split(" ")[1];
        assertTrue(tex.contains("vectoritems_scene_area"), tex);
        // the screen was opened on the bound selection; a fresh drag replaces it
        HOST.mc.setScreen(null);
        // Clearing the binding makes the next open start without a selection, so the drag below
        // defines it.
        ClientPlayNetworking.send(new SceneNet.Set(p, null));
        HOST.tick(2);
        HOST.use(p, Direction.UP);
        // Dragging from block (600, 602) to (607, 607) covers 8 × 6 blocks inclusive, all inside
        // chunk column 37, 37.
        HOST.drag(sx(p, 600), sy(p, 602), sx(p, 607), sy(p, 607), 0, 4);
        // Gives the screen time after the drag before its chunk figures are read.
        sleep(360);
        HOST.renderFrame(0.5f);
        assertTrue(RenderLog.texts(sec).containsAll(List.of("8 × 6 m", "CHUNKS 1", "LIVE 1  CACHED 0")), RenderLog.texts(sec).toString());
        // With left shift held the same drag becomes square, at the larger side of 8.
        InputConstants.press(InputConstants.KEY_LSHIFT, true);
        HOST.drag(sx(p, 600), sy(p, 602), sx(p, 607), sy(p, 607), 0, 4);
        InputConstants.press(InputConstants.KEY_LSHIFT, false);
        HOST.renderFrame(0.5f);
        assertTrue(RenderLog.texts(sec).contains("8 × 8 m"), RenderLog.texts(sec).toString());   // SHIFT: square
        // 600..700 is 101 blocks, cut to 64, while 600..601 keeps 2.
        HOST.drag(sx(p, 600), sy(p, 600), sx(p, 700), sy(p, 601), 0, 4);   // longer than 64 m: capped
        HOST.renderFrame(0.5f);
        assertTrue(RenderLog.texts(sec).contains("64 × 2 m"), RenderLog.texts(sec).toString());
        // At 2 px per block, a 20 px right-button drag moves the centre 10 blocks, from x 600 to
        // 610.
        HOST.drag(400, 300, 380, 300, 1, 4);                                  // RMB pans 10 m east
        HOST.scroll(sx(p, 600), sy(p, 600), 1);                              // the wheel zooms in
        HOST.renderFrame(0.5f);
        assertTrue(RenderLog.texts(sec).contains("CENTER 610 600   1px=0.35m"), RenderLog.texts(sec).toString());
        // 1:1 MODE clears the scene on the server (and through the sync on the client) and releases the texture
        ClientPlayNetworking.send(new SceneNet.Set(p, new SceneSelection("", OVERWORLD, 590, 590, 610, 610, 60, 70, 0)));
        HOST.tick(2);
        // press returns false when no button shows that label, so the assert also proves the
        // button exists.
        assertTrue(HOST.press("1:1 MODE"));
        assertNull(HOST.mc.screen);
        HOST.tick(2);
        assertNull(server(p).scene());
        assertNull(client(p).scene());
        // After release the texture manager no longer holds anything under the id read from the
        // blit.
        assertNull(HOST.mc.getTextureManager().getTexture(ResourceLocation.parse(tex)));
    }

    @Test
    void scene3HeightScreenAndProject() {
        go(900.5, 896.5);
        BlockPos p = scene(new BlockPos(900, 63, 900));
        // A glass column at y 63..67 inside the area, which the automatic Y band must contain.
        for (int y = 63; y < 68; y++) HOST.level.setBlockAndUpdate(new BlockPos(904, y, 904), Blocks.GLASS.defaultBlockState());
        // The mount is put on standby first, so the final check shows that binding alone lights
        // it.
        assertEquals("SCENE  STANDBY", use(p, new ItemStack(Items.COAL)));
        HOST.hold(new ItemStack(Items.MAP));
        HOST.use(p, Direction.UP);
        // Selects 896..911 on both axes: 16 × 16 blocks, all in chunk column 56, 56.
        HOST.drag(sx(p, 896), sy(p, 896), sx(p, 911), sy(p, 911), 0, 4);
        assertTrue(HOST.press("HEIGHT ▶"));
        assertInstanceOf(SceneHeightScreen.class, HOST.mc.screen);
        String sec = "screen SceneHeightScreen";
        // Waits for the height screen to count its one chunk column as loaded.
        assertTrue(frames(sec, t -> t.contains("LIVE 1  DISK 0  UNGEN 0")), RenderLog.texts(sec).toString());
        assertTrue(RenderLog.texts(sec).containsAll(List.of("MOUNT FLOOR (auto)", "MAX", "MIN")), RenderLog.texts(sec).toString());
        // The Y band text is read before projecting, to compare with the selection the server
        // stores.
        String band = RenderLog.texts(sec).stream().filter(s -> s.startsWith("Y  ")).findFirst().orElseThrow();
        // Choosing 1:4 is what makes scaleIdx 1 in the stored selection.
        assertTrue(HOST.press("1:4"));
        assertTrue(HOST.press("PROJECT"));
        assertNull(HOST.mc.screen);
        HOST.tick(2);
        SceneSelection sel = server(p).scene();
        assertEquals(List.of(896, 896, 911, 911, 1), List.of(sel.x0(), sel.z0(), sel.x1(), sel.z1(), sel.scaleIdx()));
        assertEquals(String.format("Y  %d – %d   (%d layers)", sel.ymin(), sel.ymax(), sel.sy()), band);
        // The band must reach below 62 and above 67, wider than the glass column.
        assertTrue(sel.ymin() < 62 && sel.ymax() > 67, sel.toString());
        assertEquals(sel, client(p).scene());
        assertTrue(HOST.level.getBlockState(p).getValue(HoloSceneBlock.LIT));   // a bound scene lights the mount
    }

    @Test
    void scene4CaptureAndStreamingFromLiveAndSavedChunks() {
        go(1290.5, 1200.5);                      // these chunks are made now and saved to disk when left
        // A sign and a chest in the far chunk, which only disk reading can supply later.
        sign(new BlockPos(1290, 63, 1225), "FAR GATE");
        HOST.level.setBlockAndUpdate(new BlockPos(1291, 63, 1225), Blocks.CHEST.defaultBlockState());
        // Moving away lets the far chunk unload and be written, which the next line confirms for
        // chunk 80, 76.
        go(1200.5, 1196.5);
        assertTrue(HOST.level.getChunkSource().chunkMap.isSaved(new ChunkPos(1290 >> 4, 1225 >> 4)));
        BlockPos p = scene(new BlockPos(1200, 63, 1200));
        HOST.level.setBlockAndUpdate(new BlockPos(1250, 64, 1230), Blocks.GLASS.defaultBlockState());
        sign(new BlockPos(1251, 63, 1230), "NEAR GATE");
        // 1240..1303 by 1220..1283 is 64 × 64 blocks over chunk columns 77..81 by 76..80, 25
        // columns, with 60..70 giving 11 layers.
        SceneSelection sel = new SceneSelection("", OVERWORLD, 1240, 1220, 1303, 1283, 60, 70, 0);
        ClientPlayNetworking.send(new SceneNet.Set(p, sel));
        // The BLOCKS label shows only once a capture has arrived and been counted.
        assertTrue(frames(SCENE_R, t -> t.contains("BLOCKS")), RenderLog.texts(SCENE_R).toString());
        SceneBlob b = SceneClient.get(p, sel, 0).blob;
        // 5x5 chunk columns: 3x3 loaded, 11 read back from disk, 5 never generated
        assertEquals(List.of(9, 11, 5, 0, 1), List.of(b.live, b.disk, b.ungen, b.err, b.containers));
        assertEquals(List.of(64, 11, 64, 1240, 60, 1220), List.of(b.sx, b.sy, b.sz, b.x0, b.ymin, b.z0));
        // Blob coordinates are offsets from x0, ymin, z0: the glass at 1250, 64, 1230 is 10, 4,
        // 10.
        assertSame(Blocks.GLASS, b.get(10, 4, 10).getBlock());
        assertSame(Blocks.GRASS_BLOCK, b.get(0, 2, 0).getBlock());
        // 1240 + 50 = 1290 and 1220 + 5 = 1225, inside the chunk read back from disk.
        assertSame(Blocks.GRASS_BLOCK, b.get(50, 2, 5).getBlock());    // from disk
        // Z 63 is world 1283, in a column that was never generated, which comes back as air.
        assertTrue(b.get(10, 2, 63).isAir());                          // ungenerated
        // One sign comes from a loaded chunk and one from disk, and both become cards.
        assertEquals(Set.of("FAR GATE", "NEAR GATE"), Set.copyOf(b.cards.stream().map(SceneBlob.Card::text).toList()));
        assertTrue(frames(SCENE_R, t -> t.stream().noneMatch(s -> s.startsWith("SCAN "))));   // leave no mesh build behind
    }

    @Test
    void scene5FetchCacheAssemblesPartsAndRefreshes() {
        go(1500.5, 1496.5);
        Block[] kinds = {Blocks.STONE, Blocks.DIRT, Blocks.GRAVEL, Blocks.CLAY, Blocks.GLASS, Blocks.OBSIDIAN, Blocks.NETHERRACK,
                Blocks.BOOKSHELF, Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.CRYING_OBSIDIAN, Blocks.MAGMA_BLOCK,
                Blocks.CRAFTING_TABLE, Blocks.BEDROCK, Blocks.GRASS_BLOCK, Blocks.SMITHING_TABLE};
        // Seed 7 makes the volume repeatable; the same generator later picks the sample points.
        Random r = new Random(7);                // a varied volume: its packed blob takes three parts
        // 32 layers of 64 × 64 is 131072 blocks; flag 2 sends each change to clients without
        // neighbour updates.
        for (int y = 20; y < 52; y++)
            for (int z = 1472; z < 1536; z++)
                for (int x = 1472; x < 1536; x++) HOST.level.setBlock(new BlockPos(x, y, z), kinds[r.nextInt(16)].defaultBlockState(), 2);
        BlockPos p = scene(new BlockPos(1500, 63, 1500));
        SceneSelection sel = new SceneSelection("", OVERWORLD, 1472, 1472, 1535, 1535, 20, 51, 2);
        ClientPlayNetworking.send(new SceneNet.Set(p, sel));
        // 67% is two of the three parts: 2/3 rounded.
        assertTrue(frames(SCENE_R, t -> t.contains("SCENE  RECEIVING  67%")), RenderLog.texts(SCENE_R).toString());
        SceneClient.Entry e = SceneClient.get(p, sel, 0);
        // The blob appears only once every part has been assembled.
        assertTrue(frames(SCENE_R, t -> e.blob != null));
        SceneBlob first = e.blob;
        assertEquals(1, e.rev);
        assertFalse(e.waiting());
        assertEquals(1f, e.progress());
        for (int i = 0; i < 300; i++) {
            int x = r.nextInt(64), y = r.nextInt(32), z = r.nextInt(64);
            // assertSame works because block states are shared instances, so each sample must be
            // the identical server state.
            assertSame(HOST.level.getBlockState(new BlockPos(1472 + x, 20 + y, 1472 + z)), first.get(x, y, z));
        }
        // held without re-asking; an aged volume is asked for again and replaced
        assertSame(e, SceneClient.get(p, sel, 0));
        assertFalse(e.waiting());
        // After 30 ms the entry is older than the 20 passed next, which marks it to be asked for
        // again; passing 0 earlier left it alone.
        sleep(30);
        SceneClient.get(p, sel, 20);
        assertTrue(e.waiting());
        assertTrue(frames(SCENE_R, t -> e.rev == 2));
        // The refresh replaces the blob object and raises rev to 2.
        assertNotSame(first, e.blob);
        // nothing survives a disconnect
        HOST.startWorld("scene-jobs");
        assertNotSame(e, SceneClient.get(p, sel, 0));
    }

    @Test
    void scene6CapturedSceneProjection() {
        go(1800.5, 1790.5);
        BlockPos p = scene(new BlockPos(1800, 63, 1800));
        // Seven signs, more than the five card labels shown below.
        for (int i = 0; i < 7; i++) sign(new BlockPos(1801 + i, 63, 1805), "POST " + i);
        for (int y = 63; y < 66; y++) HOST.level.setBlockAndUpdate(new BlockPos(1795, y, 1795), Blocks.GLASS.defaultBlockState());
        HOST.tick(1);
        SceneSelection sel = new SceneSelection("", OVERWORLD, 1792, 1792, 1807, 1807, 60, 70, 0);
        int solid = 0;
        // Counts every non-air block in the 16 × 16 × 11 volume, the figure the renderer must
        // print beside BLOCKS.
        for (BlockPos q : BlockPos.betweenClosed(new BlockPos(1792, 60, 1792), new BlockPos(1807, 70, 1807))) solid += HOST.level.getBlockState(q).isAir() ? 0 : 1;
        ClientPlayNetworking.send(new SceneNet.Set(p, sel));
        HOST.tick(1);
        HOST.renderFrame(0.5f);
        // One tick after binding, nothing has arrived, so the receiving line at 0% is the only
        // text.
        assertEquals(List.of("SCENE  RECEIVING  0%"), RenderLog.texts(SCENE_R));
        assertTrue(frames(SCENE_R, t -> t.contains("SCENE  16×16  Y60–Y70  1:1")), RenderLog.texts(SCENE_R).toString());
        List<String> t = RenderLog.texts(SCENE_R);
        // Five of the seven signs are shown as cards and the other two are summed up as +2.
        assertTrue(t.containsAll(List.of(String.valueOf(solid), "BLOCKS", "LIVE 1  DISK 0  UNGEN 0", "+2")), t.toString());
        assertEquals(5, t.stream().filter(s -> s.startsWith("POST ")).count(), t.toString());
        // the mesh, once every section is built (no SCAN n/m line): section buffers drawn with the vanilla shader
        // (the stand-in ships no holo shader), plus the card lines
        assertTrue(frames(SCENE_R, x -> x.contains("BLOCKS") && x.stream().noneMatch(s -> s.startsWith("SCAN "))));
        assertTrue(RenderLog.of(SCENE_R).stream().anyMatch(en -> en.what().equals("position_color/vbo")), RenderLog.of(SCENE_R).toString());
        assertTrue(RenderLog.of(SCENE_R).stream().anyMatch(en -> en.what().startsWith("debug_quads")), RenderLog.of(SCENE_R).toString());
    }

    @Test
    void scene7LiveHologramAndPowerFade() {
        go(2100.5, 2096.5);
        BlockPos p = scene(new BlockPos(2100, 63, 2100));
        // Three shards from the default 12 m step through 16 and 24 to 8 m.
        for (int i = 0; i < 3; i++) use(p, new ItemStack(Items.AMETHYST_SHARD));   // 12 → 16 → 24 → 8 m
        HOST.renderFrame(0.5f);
        // Vertex count of the flat view with nothing built nearby, the baseline for the next
        // steps.
        int flat = RenderLog.vertices(SCENE_R);
        assertTrue(flat > 0 && RenderLog.of(SCENE_R).stream().anyMatch(e -> e.what().equals("position_color/QUADS")));
        // Glass two blocks east lies within the 8 m radius, so it adds geometry.
        HOST.level.setBlockAndUpdate(p.offset(2, 0, 0), Blocks.GLASS.defaultBlockState());     // built: wire rails
        // 61 ticks pass before the next frame so the live view can take up the change.
        HOST.tick(61);
        HOST.renderFrame(0.5f);
        int built = RenderLog.vertices(SCENE_R);
        assertTrue(built > flat, built + " vs " + flat);
        HOST.level.setBlockAndUpdate(p.offset(-2, 0, 0), Blocks.WATER.defaultBlockState());   // water is left out
        HOST.tick(61);
        HOST.renderFrame(0.5f);
        // The count is unchanged, so water adds no geometry.
        assertEquals(built, RenderLog.vertices(SCENE_R));
        // 37 blocks east is past 8 + 28 = 36, where nothing is drawn.
        HOST.moveTo(2100.5 + 37, Host.GROUND, 2096.5, 0, 0);           // beyond radius + 28
        HOST.renderFrame(0.5f);
        assertEquals(0, RenderLog.vertices(SCENE_R));
        HOST.moveTo(2100.5, Host.GROUND, 2096.5, 0, 0);
        assertEquals("SCENE  STANDBY", use(p, new ItemStack(Items.COAL)));
        HOST.renderFrame(0.5f);
        assertTrue(RenderLog.vertices(SCENE_R) > 0);     // fading out over ~0.5 s, not gone at once
        // Eight frames 100 ms apart, about 0.8 s in all, outlast the fade.
        for (int i = 0; i < 8; i++) { sleep(100); HOST.renderFrame(0.5f); }
        assertEquals(0, RenderLog.vertices(SCENE_R));
    }

    @Test
    void scene8RoomProjector() {
        go(2400.5, 2395.5);
        BlockPos p = new BlockPos(2400, 63, 2400);
        // Placed on a top face, so the projector attaches to the FLOOR.
        HOST.place(new ItemStack(VectorItems.ROOM_PROJECTOR_ITEM), p.below(), Direction.UP);
        HOST.tick(1);
        assertEquals(AttachFace.FLOOR, HOST.level.getBlockState(p).getValue(RoomProjectorBlock.FACE));
        // A furnace, a chest of 17 items and a creeper within the radius give the counts the scan
        // lines show.
        HOST.level.setBlockAndUpdate(p.offset(2, 0, 2), Blocks.FURNACE.defaultBlockState());
        HOST.level.setBlockAndUpdate(p.offset(-2, 0, 2), Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) HOST.level.getBlockEntity(p.offset(-2, 0, 2))).setItem(0, new ItemStack(VectorItems.HOLO_SCENE_ITEM, 17));
        Creeper c = new Creeper(EntityType.CREEPER, HOST.level);
        c.moveTo(2403.5, 63, 2398.5, 0, 0);
        HOST.level.addFreshEntity(c);
        // 25 ticks let the creeper spawn and the contents sync before rendering.
        HOST.tick(25);
        String sec = "RoomProjectorRenderer";
        HOST.renderFrame(0.5f);
        assertEquals(List.of(), RenderLog.texts(sec));   // the first frame claims the scan
        assertTrue(frames(sec, t -> !t.isEmpty()));
        // Radius 12 gives 2 * 12 + 1 = 25 per side and 25 × 25 = 625 M²; the chest, furnace, 17
        // items and creeper give the later lines.
        assertEquals(List.of("ROOM SCAN · R12", "25×25 · OPEN · 625 M²", "LIGHT 0 · DOOR 0 · ORE 0", "STORAGE 1 · SMELT 1",
                "STOCK 17 ITEMS", "HOSTILE 1"), RenderLog.texts(sec));
        assertTrue(RenderLog.vertices(sec) > 0);
        // An empty hand toggles the projector; off is saved as On false, with the deactivate
        // sound, and nothing is drawn.
        assertEquals("PROJECTOR  STANDBY  —  SCAN HALTED", use(p, ItemStack.EMPTY));
        assertFalse(HOST.level.getBlockEntity(p).saveWithoutMetadata(HOST.level.registryAccess()).getBoolean("On"));
        assertTrue(HOST.level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.BEACON_DEACTIVATE));
        HOST.renderFrame(0.5f);
        assertEquals(0, RenderLog.vertices(sec));
        assertEquals("PROJECTOR  ONLINE  —  R12m", use(p, ItemStack.EMPTY));
        assertTrue(((RoomProjectorBlockEntity) HOST.clientLevel.getBlockEntity(p)).isProjecting());
        // The creeper is removed so it cannot linger into other checks in this world.
        c.discard();
    }

    @Test
    void scene9RoomScanTagsFeedTheStorageCells() {
        go(2700.5, 2700.5);
        // a double chest: its one tag counts the LEFT half's contents too
        HOST.level.setBlockAndUpdate(new BlockPos(2703, 63, 2703), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.LEFT));
        HOST.level.setBlockAndUpdate(new BlockPos(2704, 63, 2703), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, ChestType.RIGHT));
        ((ChestBlockEntity) HOST.level.getBlockEntity(new BlockPos(2703, 63, 2703))).setItem(3, new ItemStack(VectorItems.HOLO_SCENE_ITEM, 5));
        wear(new ItemStack(VectorItems.SCAN_GOGGLES));   // goggles link the displays
        HOST.placeAnywhere(new ItemStack(VectorItems.HOLO_PILLAR_DISPLAY_ITEM), new BlockPos(2700, 63, 2704));
        String sec = "HoloPillarDisplayRenderer";
        try {
            // 1 UNIT shows that both halves of the chest count as a single unit.
            assertTrue(frames(sec, t -> t.contains("1 UNIT")), RenderLog.texts(sec).toString());
            assertTrue(RenderLog.texts(sec).contains("HOLO SCENE ×5"), RenderLog.texts(sec).toString());
        } finally {
            // The goggles come off even when an assert fails, so later checks start bareheaded.
            wear(ItemStack.EMPTY);
        }
    }
}
