/*
 * Checks the rules, branches and error paths the scene jobs depend on: migrating old mounts,
 * main-hand reading, server reach and clamping, refusal notes, broken streams, label facing,
 * ceiling scale, projector placement and drops, and how room scans tag and idle. The host booted
 * in SceneJobsTest is reused, with a world of its own started before any check runs, and each
 * check works at its own coordinates. Reflection reads private fields, a streaming token and the
 * scan tags, that the checks cannot reach otherwise.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import host.Host;
import host.RenderLog;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import technologies.next.items.client.RoomScan;
import technologies.next.items.client.SceneClient;

/** The rules, branches and error paths SCENE-1..9 rest on. */
class SceneRulesTest {
    /**
     * Reading SceneJobsTest.HOST reuses the host booted in that class's static initialiser instead
     * of booting a second game.
     */
    static final Host HOST = SceneJobsTest.HOST;
    static final ResourceLocation OVERWORLD = SceneJobsTest.OVERWORLD;
    static final String SCENE_R = SceneJobsTest.SCENE_R;

    /**
     * A separate world from the job checks, so their mounts and cached scenes are absent here.
     */
    @BeforeAll
    static void world() { HOST.startWorld("scene-rules"); }

    static void go(double x, double z) { SceneJobsTest.go(x, z); }
    static BlockPos scene(BlockPos at) { return SceneJobsTest.scene(at); }
    static String use(BlockPos p, ItemStack held) { return SceneJobsTest.use(p, held); }

    /**
     * Always an 8 × 8 area, x..x+7 and z..z+7, at scale index 0.
     */
    static SceneSelection sel(String mark, String dim, int x, int z, int ymin, int ymax) {
        return new SceneSelection(mark, ResourceLocation.parse(dim), x, z, x + 7, z + 7, ymin, ymax, 0);
    }

    /**
     * Sent from the client; the two ticks let the server handle it and sync the result back.
     */
    static void bind(BlockPos p, SceneSelection s) {
        ClientPlayNetworking.send(new SceneNet.Set(p, s));
        HOST.tick(2);
    }

    @Test
    void scene1MigratesOldMountsOnceAndReadsOnlyTheMainHand() throws Exception {
        go(-300.5, -303.5);
        BlockPos p = scene(new BlockPos(-300, 63, -300));
        // Walking 200 blocks away unloads and saves the mount's chunk so its stored tags can be
        // edited.
        go(-100.5, -303.5);                                  // its chunk is saved; drop MountV as an older version would
        ChunkMap cm = HOST.level.getChunkSource().chunkMap;
        // join waits for the chunk read; a chunk that was not saved makes orElseThrow fail.
        CompoundTag chunk = cm.read(new ChunkPos(p)).join().orElseThrow();
        // Type 10 is the compound tag type, so each entry is a block entity's tag.
        ListTag bes = chunk.getList("block_entities", 10);
        for (int i = 0; i < bes.size(); i++) bes.getCompound(i).remove("MountV");
        // Writing the edited chunk back makes the next load see block entities without MountV.
        cm.write(new ChunkPos(p), chunk);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is captured while the chunk loads again, to find the migration log line; the
        // finally block restores it.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            go(-300.5, -303.5);
            HOST.tick(5);
        } finally {
            System.setErr(err);
        }
        // Migration turns the mount from up to down once; the saved MountV of 2 keeps later loads
        // from flipping it again.
        assertEquals(Direction.DOWN, HOST.level.getBlockState(p).getValue(HoloSceneBlock.FACING));   // flipped once only
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("[HOLO SCENE] migrated mount at -300, 63, -300 : up -> down"));
        assertEquals(2, HOST.level.getBlockEntity(p).saveWithoutMetadata(HOST.level.registryAccess()).getInt("MountV"));
        // a map in the off hand is not the main-hand item: the use toggles, no screen opens
        HOST.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.MAP));
        HOST.clientPlayer.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.MAP));
        // With only the off hand holding a map, the empty main hand toggles the mount to standby.
        assertEquals("SCENE  STANDBY", use(p, ItemStack.EMPTY));
        assertNull(HOST.mc.screen);
        HOST.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        HOST.clientPlayer.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // sneaking on the mount's own spot aims it at itself
        HOST.moveTo(-299.5, 63, -299.5, 0, 0);
        HOST.sneak(true);
        assertEquals("SCENE  AIM  SELF", use(p, ItemStack.EMPTY));
        HOST.sneak(false);
        assertFalse(SceneJobsTest.client(p).aimed());
    }

    @Test
    void scene3ServerIgnoresFarProjectsAndClampsSelections() {
        go(-600.5, -603.5);
        BlockPos p = scene(new BlockPos(-600, 63, -600));
        // From x -550.5 to the mount centre at -599.5 is 49 blocks.
        HOST.moveTo(-550.5, 63, -600.5, 0, 0);               // 49 blocks: beyond the 48-block reach
        bind(p, sel("", "minecraft:overworld", -600, -600, 60, 70));
        // The far request is dropped, so the mount keeps no scene.
        assertNull(SceneJobsTest.server(p).scene());
        HOST.moveTo(-600.5, 63, -603.5, 0, 0);
        // An oversized request: 100 blocks per side, y -64..300 and scale index 9.
        bind(p, new SceneSelection("", OVERWORLD, -700, -700, -601, -601, -64, 300, 9));
        SceneSelection s = SceneJobsTest.server(p).scene();
        // Clamped values: x1 = -700 + 63 = -637 for 64 columns, ymax = -64 + 191 = 127 for 192
        // layers, and scale index 3.
        assertEquals(List.of(64, 192, 64, 3, -637, 127), List.of(s.sx(), s.sy(), s.sz(), s.scaleIdx(), s.x1(), s.ymax()));
    }

    @Test
    void scene4RefusalsShowTheirNoteAndAreNotAskedAgainEachFrame() {
        go(-900.5, -905.5);
        // Three mounts 5 blocks apart, each with one refusal case: the nether, a marked selection
        // and a band above the world.
        BlockPos[] at = {scene(new BlockPos(-905, 63, -900)), scene(new BlockPos(-900, 63, -900)), scene(new BlockPos(-895, 63, -900))};
        SceneSelection[] sels = {sel("", "minecraft:the_nether", -900, -900, 60, 70),
                sel("ELSEWHERE", "minecraft:overworld", -900, -900, 60, 70), sel("", "minecraft:overworld", -900, -900, 400, 420)};
        for (int i = 0; i < 3; i++) bind(at[i], sels[i]);
        assertTrue(SceneJobsTest.frames(SCENE_R, t -> t.containsAll(List.of("SCENE  NO DIMENSION", "SCENE  OTHER WORLD",
                "SCENE  OUT OF WORLD"))), RenderLog.texts(SCENE_R).toString());
        // Five more ticks and frames give a refused entry the chance to ask again, which the loop
        // below rules out.
        for (int i = 0; i < 5; i++) { HOST.tick(1); HOST.renderFrame(0.5f); }
        for (int i = 0; i < 3; i++) {
            SceneClient.Entry e = SceneClient.get(at[i], sels[i], 0);
            assertFalse(e.waiting(), e.note);                 // no new scene_want for a refused entry
            assertNull(e.blob);
        }
    }

    @Test
    void scene5OutOfReachWantAndBrokenStreams() throws Exception {
        go(-1200.5, -1203.5);
        BlockPos p = scene(new BlockPos(-1200, 63, -1200)), q = scene(new BlockPos(-1195, 63, -1200));
        SceneSelection sp = sel("", "minecraft:overworld", -1200, -1200, 60, 70), sq = sel("", "minecraft:overworld", -1190, -1200, 60, 70);
        bind(p, sp);
        bind(q, sq);
        // The player is 55 blocks from the first mount and 50 from the second.
        HOST.moveTo(-1144.5, 63, -1203.5, 0, 0);              // over 48 blocks from both: the server ignores their wants
        for (int i = 0; i < 20; i++) { HOST.tick(1); HOST.renderFrame(0.5f); }
        assertEquals(List.of("SCENE  RECEIVING  0%", "SCENE  RECEIVING  0%"), RenderLog.texts(SCENE_R));
        var token = SceneClient.Entry.class.getDeclaredField("token");
        token.setAccessible(true);
        // Each entry's private token identifies its stream, so hand-made parts can be sent to it.
        int tp = token.getInt(SceneClient.get(p, sp, 0)), tq = token.getInt(SceneClient.get(q, sq, 0));
        // Part 0 of 2 brings the progress to 50%.
        ServerPlayNetworking.send(HOST.player, new SceneNet.Part(tp, 0, 2, "OK", new byte[]{1, 2, 3}));
        HOST.tick(1);
        HOST.renderFrame(0.5f);
        assertTrue(RenderLog.texts(SCENE_R).contains("SCENE  RECEIVING  50%"), RenderLog.texts(SCENE_R).toString());
        // Completes the stream with five bytes that do not decode, which shows UNREADABLE.
        ServerPlayNetworking.send(HOST.player, new SceneNet.Part(tp, 1, 2, "OK", new byte[]{4, 5}));   // not a blob
        // A count of 2000 parts is refused as TOO LARGE.
        ServerPlayNetworking.send(HOST.player, new SceneNet.Part(tq, 0, 2000, "OK", new byte[0]));
        assertTrue(SceneJobsTest.frames(SCENE_R, t -> t.containsAll(List.of("SCENE  UNREADABLE", "SCENE  TOO LARGE"))),
                RenderLog.texts(SCENE_R).toString());
    }

    @Test
    void scene6WaitingLabelFacesTheViewer() {
        go(-1500.5, -1500.5);
        BlockPos p = scene(new BlockPos(-1500, 63, -1500));
        // A band at y 400..420 is refused, so the mount keeps showing its waiting label.
        bind(p, sel("", "minecraft:overworld", -1500, -1500, 400, 420));
        assertTrue(SceneJobsTest.frames(SCENE_R, t -> t.contains("SCENE  OUT OF WORLD")));
        @SuppressWarnings("unchecked")
        var r = (BlockEntityRenderer<HoloSceneBlockEntity>) HOST.mc.gameRenderer.blockEntityRenderers().get(VectorItems.HOLO_SCENE_BE);
        List<Integer> yaws = new ArrayList<>();
        PoseStack pose = new PoseStack() {
            @Override public void mulPose(Quaternionf q) {
                // For a rotation about Y, 2 * atan2(y, w) in degrees is the yaw; for example y =
                // sin 45° and w = cos 45° gives 90.
                yaws.add(Math.round((float) Math.toDegrees(2 * Math.atan2(q.y, q.w))));
                super.mulPose(q);
            }
        };
        // Viewer offsets west, east, south and north of the mount.
        for (double[] eye : new double[][]{{-10, 0}, {10, 0}, {0, 10}, {0, -10}}) {   // west, east, south, north
            HOST.moveTo(-1499.5 + eye[0], 63, -1499.5 + eye[1], 0, 0);
            HOST.renderFrame(0.5f);                                                   // the camera follows the player
            // Calling the renderer directly with this pose stack records each rotation; full
            // brightness 0xF000F0.
            r.render(SceneJobsTest.client(p), 0.5f, pose, MultiBufferSource.immediate(new ByteBufferBuilder(4096)), 0xF000F0, 0);
        }
        // The list holds four values only when each call rotates exactly once, facing each viewer
        // in turn.
        assertEquals(List.of(-90, 90, 0, 180), yaws);
    }

    @Test
    void scene6CeilingLensWithoutRoomDrawsCoarser() {
        go(-1800.5, -1803.5);
        BlockPos roof = new BlockPos(-1800, 66, -1800);
        // A stone roof at y 66 with the mount hung under it at y 65.
        HOST.level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState());
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.HOLO_SCENE_ITEM), roof, Direction.DOWN);
        HOST.tick(1);
        BlockPos p = roof.below();
        assertEquals(Direction.DOWN, HOST.level.getBlockState(p).getValue(HoloSceneBlock.FACING));
        // 16 × 16 columns and y 50..69, 20 layers, which do not fit below the ceiling at full
        // size.
        bind(p, new SceneSelection("", OVERWORLD, -1808, -1808, -1793, -1793, 50, 69, 0));
        assertTrue(SceneJobsTest.frames(SCENE_R, t -> t.contains("SCALE DOWN — CEILING TOO LOW")), RenderLog.texts(SCENE_R).toString());
        // Scale drops to 1:16 to fit under the ceiling.
        assertTrue(RenderLog.texts(SCENE_R).contains("SCENE  16×16  Y50–Y69  1:16"), RenderLog.texts(SCENE_R).toString());
    }

    @Test
    void scene8PlacementOnWallAndCeilingDropsAndRefusal() {
        go(-2100.5, -2103.5);
        BlockPos wall = new BlockPos(-2100, 64, -2100), roof = new BlockPos(-2096, 66, -2100), hang = new BlockPos(-2092, 70, -2100);
        for (BlockPos b : new BlockPos[]{wall, roof, hang}) HOST.level.setBlockAndUpdate(b, Blocks.STONE.defaultBlockState());
        HOST.tick(1);
        // Clicking the south face puts the projector at wall.south(), attached to the WALL and
        // facing SOUTH.
        HOST.place(new ItemStack(VectorItems.ROOM_PROJECTOR_ITEM), wall, Direction.SOUTH);
        BlockState w = HOST.level.getBlockState(wall.south());
        assertEquals(List.of(AttachFace.WALL, Direction.SOUTH), List.of(w.getValue(RoomProjectorBlock.FACE), w.getValue(RoomProjectorBlock.FACING)));
        HOST.moveTo(-2095.5, 63, -2100.5, 0, 0);
        HOST.place(new ItemStack(VectorItems.ROOM_PROJECTOR_ITEM), roof, Direction.DOWN);
        assertEquals(AttachFace.CEILING, HOST.level.getBlockState(roof.below()).getValue(RoomProjectorBlock.FACE));
        // Removing the roof block drops the ceiling projector on both server and client.
        HOST.level.setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());   // its support goes: it drops
        HOST.tick(1);
        assertTrue(HOST.level.getBlockState(roof.below()).isAir());
        assertTrue(HOST.clientLevel.getBlockState(roof.below()).isAir());
        // against a holo scene hanging from a lone block: nothing can hold the projector there
        HOST.place(new ItemStack(VectorItems.HOLO_SCENE_ITEM), hang, Direction.DOWN);
        HOST.sneak(true);
        // Sneaking makes the click place the projector instead of using the holo scene, on its
        // east side.
        HOST.place(new ItemStack(VectorItems.ROOM_PROJECTOR_ITEM), hang.below(), Direction.EAST);
        HOST.sneak(false);
        HOST.tick(1);
        // Nothing is placed there, since the projector has nothing to hold it.
        assertTrue(HOST.level.getBlockState(hang.below().east()).isAir());
    }

    @Test
    void scene8SwitchedOffProjectorDropsItsScanOnTheClient() {
        go(-2400.5, -2403.5);
        BlockPos p = new BlockPos(-2400, 63, -2400);
        HOST.place(new ItemStack(VectorItems.ROOM_PROJECTOR_ITEM), p.below(), Direction.UP);
        HOST.level.setBlockAndUpdate(p.offset(2, 0, 2), Blocks.FURNACE.defaultBlockState());
        HOST.tick(25);
        String sec = "RoomProjectorRenderer";
        // Waits for a scan that counts the furnace.
        assertTrue(SceneJobsTest.frames(sec, t -> t.contains("STORAGE 0 · SMELT 1")));
        use(p, ItemStack.EMPTY);
        // The furnace goes while the projector is off, so a new scan must differ from the old one.
        HOST.level.setBlockAndUpdate(p.offset(2, 0, 2), Blocks.AIR.defaultBlockState());
        assertEquals("PROJECTOR  ONLINE  —  R12m", use(p, ItemStack.EMPTY));
        HOST.renderFrame(0.5f);
        // The first frame after switching on draws no text, so the old scan was not kept.
        assertEquals(List.of(), RenderLog.texts(sec));        // the old scan (with its furnace) is gone
        assertTrue(SceneJobsTest.frames(sec, t -> t.contains("STORAGE 0 · SMELT 0")));
    }

    @Test
    void scene9FurnaceIsAStationNotStorage() throws ReflectiveOperationException {
        go(2900.5, -2900.5);
        BlockPos chest = new BlockPos(2903, 63, -2897), furnace = new BlockPos(2897, 63, -2897);
        HOST.level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) HOST.level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.MAP, 2));
        // A lit furnace with charcoal in slot 1, beside a chest with two maps.
        HOST.level.setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.LIT, true));
        ((Container) HOST.level.getBlockEntity(furnace)).setItem(1, new ItemStack(Items.CHARCOAL, 8));
        SceneJobsTest.wear(new ItemStack(VectorItems.SCAN_GOGGLES));
        try {
            HOST.placeAnywhere(new ItemStack(VectorItems.HOLO_PILLAR_DISPLAY_ITEM), new BlockPos(2900, 63, -2896));
            String sec = "HoloPillarDisplayRenderer";
            // Only the chest is a unit, and the furnace's charcoal is not listed.
            assertTrue(SceneJobsTest.frames(sec, t -> t.contains("1 UNIT")), RenderLog.texts(sec).toString());
            assertFalse(RenderLog.texts(sec).contains("CHARCOAL ×8"), RenderLog.texts(sec).toString());
            // The static tags field of RoomScan is read by reflection to inspect the furnace's own
            // tag.
            Field tags = RoomScan.class.getDeclaredField("tags");
            tags.setAccessible(true);
            String all = String.valueOf(tags.get(null));
            assertTrue(all.contains("title=FURNACE") && all.contains("hot=true"), all);   // SMELTING · THERMAL ACTIVE
        } finally {
            SceneJobsTest.wear(ItemStack.EMPTY);
        }
    }

    @Test
    void scene9RoomScanIdlesWithoutReaders() {
        // Waits past 3 s with no reads of the storage tags.
        SceneJobsTest.sleep(3100);                          // nothing has read the storage tags for over 3 s
        go(-2700.5, -2700.5);
        HOST.level.setBlockAndUpdate(new BlockPos(-2697, 63, -2697), Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) HOST.level.getBlockEntity(new BlockPos(-2697, 63, -2697))).setItem(0, new ItemStack(Items.MAP, 2));
        SceneJobsTest.wear(new ItemStack(VectorItems.SCAN_GOGGLES));
        try {
            // Ticks with the chest in place but no reader, so no scan should run.
            HOST.tick(25);
            HOST.placeAnywhere(new ItemStack(VectorItems.HOLO_PILLAR_DISPLAY_ITEM), new BlockPos(-2700, 63, -2696));
            HOST.renderFrame(0.5f);
            String sec = "HoloPillarDisplayRenderer";
            // The first frame finds no containers, since no scan ran while unread.
            assertTrue(RenderLog.texts(sec).contains("NO CONTAINERS"), RenderLog.texts(sec).toString());   // no scan ran unread
            // Reading the tags wakes the scan, which then finds the chest.
            assertTrue(SceneJobsTest.frames(sec, t -> t.contains("1 UNIT")));                             // reading wakes it
        } finally {
            SceneJobsTest.wear(ItemStack.EMPTY);
        }
    }
}
