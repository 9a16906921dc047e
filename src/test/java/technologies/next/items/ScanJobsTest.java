/*
 * Tests the storage feed, the goggles' overlays and block reads, the machinery bridge and world
 * panels by driving a host booted by this class. The server-side feed sweeps players every
 * StorageSync.INTERVAL ticks and fills the client cache read through StorageClient; the overlays
 * are checked through the texts and vertices logged in the world render pass, read by frame().
 * Each test starts with go at its own x, from 0 to 2200, which also takes the goggles off, so
 * tests stay apart in the one shared world. Static client state in HoloConfig, WorldPanel and
 * MotionLink is cleared or restored where a test changes it.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;

import technologies.next.items.client.HoloConfig;
import technologies.next.items.client.MachineryBridge;
import technologies.next.items.client.MotionLink;
import technologies.next.items.client.StorageClient;
import technologies.next.items.client.WorldPanel;

/** SCAN-1..5: storage feed, world gauges, scan goggles, machinery bridge, world panels — driven through the host. */
class ScanJobsTest {
    /**
     * Booted once when the class loads, under target/test-run made absolute; every test uses this
     * one host.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    /**
     * Render log key for the world pass drawn after entities, where the tile, gauge, read and
     * panel texts checked below are logged.
     */
    static final String WORLD = "world AFTER_ENTITIES";
    /**
     * Result of placing a world panel while no world is loaded, kept for scan5 to check.
     */
    static String placedWithoutWorld;

    @BeforeAll
    static void world() {
        // The world is stopped first so that the place call below runs with no level; only then is
        // the scan world started.
        HOST.stopWorld();
        placedWithoutWorld = WorldPanel.place(HOST.mc);
        HOST.startWorld("scan");
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Puts the player (without goggles) at (x, 63, 0) looking by yaw, and lets the chunks around arrive. */
    private static void go(int x, float yaw) {
        // Goggles come off first so that a test that wore them leaves no overlay on the next;
        // three ticks let the chunks around the new spot arrive.
        wear(false);
        HOST.moveTo(x + 0.5, Host.GROUND, 0.5, yaw, 0);
        HOST.tick(3);
    }

    private static void wear(boolean goggles) {
        // The server and client player each get the head stack, the client a copy, so the two
        // sides never hold the same ItemStack object.
        ItemStack head = goggles ? new ItemStack(VectorItems.SCAN_GOGGLES) : ItemStack.EMPTY;
        HOST.player.setItemSlot(EquipmentSlot.HEAD, head);
        HOST.clientPlayer.setItemSlot(EquipmentSlot.HEAD, head.copy());
    }

    private static List<String> frame() {
        // Draws one frame at partial tick 0 and returns the texts the world pass logged.
        HOST.renderFrame(0);
        return RenderLog.texts(WORLD);
    }

    private static BaseContainerBlockEntity box(BlockPos p, BlockState s) {
        // Sets the block and returns its block entity cast to a container; callers pass only
        // container blocks, since the cast fails otherwise.
        HOST.level.setBlockAndUpdate(p, s);
        return (BaseContainerBlockEntity) HOST.level.getBlockEntity(p);
    }

    private static BlockState chest(Direction facing) {
        return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing);
    }

    /** Ticks until every player was swept once more (the feed runs once a second). */
    private static void sweep() {
        HOST.tick(StorageSync.INTERVAL);
    }

    /** Ticks until the feed has just swept, so that the next sweep is a full interval away. */
    private static void align() {
        while (HOST.server.getTickCount() % StorageSync.INTERVAL != 0) HOST.tick(1);
    }

    private static ArmorStand stand(double x, double z, Item... worn) {
        // Worn items fill head, chest, legs and feet in that order, so at most four may be given.
        ArmorStand as = EntityType.ARMOR_STAND.create(HOST.level);
        as.moveTo(x, Host.GROUND, z, 0, 0);
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < worn.length; i++) as.setItemSlot(slots[i], new ItemStack(worn[i]));
        HOST.level.addFreshEntity(as);
        return as;
    }

    private static BlockPos console(BlockPos at) {
        // Placed on top of the block below at; the tick lets the new console settle before it is
        // used.
        HOST.place(new ItemStack(VectorItems.HOLO_CONSOLE), at.below(), Direction.UP);
        HOST.tick(1);
        return at;
    }

    /** Right-clicks the console with an empty hand (toggles LIT), then lets the client's console scan run. */
    private static void toggle(BlockPos console) {
        HOST.hold(ItemStack.EMPTY);
        HOST.use(console, Direction.UP);
        HOST.tick(10);
    }

    private static int count(List<String> texts, String s) {
        return Collections.frequency(texts, s);
    }

    // ── one test per job ────────────────────────────────────────────────────

    @Test
    void scan1StorageFeedReachesTheClientCacheAndTheHoloSignRead() {
        go(0, 0);
        // Aligning first puts the setup below inside one quiet interval, so the single sweep that
        // follows sees all of it.
        align();
        BlockPos chest = new BlockPos(3, 63, 4), barrel = new BlockPos(5, 63, 4), furnace = new BlockPos(7, 63, 4);
        BaseContainerBlockEntity c = box(chest, chest(Direction.NORTH));
        c.setItem(0, new ItemStack(Items.COAL, 40));
        c.setItem(3, new ItemStack(Items.ARROW, 5));
        box(barrel, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP));
        AbstractFurnaceBlockEntity f = (AbstractFurnaceBlockEntity) box(furnace, Blocks.FURNACE.defaultBlockState());
        f.setItem(0, new ItemStack(Items.COAL, 3));
        f.setItem(1, new ItemStack(Items.CHARCOAL, 2));
        // One tick lets the new blocks and their slots reach the client level before the sign
        // read.
        HOST.tick(1);
        // Before the feed the client's sign read sees no container: it never reads the slots itself.
        assertNull(HoloSignBlockEntity.surveyAll(HOST.clientLevel, chest)[HoloSignBlockEntity.CTX_STORAGE]);
        sweep();

        StorageSummary s = StorageClient.get(chest);
        assertNotNull(s, "chest summary in the client cache");
        assertEquals(StorageSummary.CHEST, s.kind());
        assertEquals(Direction.NORTH.get3DDataValue(), s.face());
        // Two stacks in two slots give used 2, types 2 and items 40 + 5 = 45; fill adds each
        // stack's share of its max stack size, 40/64 + 5/64 = 45/64 ≈ 0.70.
        assertEquals(2, s.used());
        assertEquals(2, s.types());
        assertEquals(45, s.items());
        assertEquals(40 / 64f + 5 / 64f, s.fill(), 1e-6);
        // counts and ids run in parallel, index 0 being the coal stack.
        assertEquals(40, s.counts()[0]);
        assertSame(Items.COAL, BuiltInRegistries.ITEM.byId(s.ids()[0]));
        StorageSummary b = StorageClient.get(barrel);
        assertTrue(b.empty());
        assertEquals(Direction.NORTH.get3DDataValue(), b.face()); // barrel facing up: first open side
        StorageSummary k = StorageClient.get(furnace);
        assertEquals(StorageSummary.FURNACE, k.kind());
        assertEquals(3, k.cookIn());
        // 3200 fuel ticks are the two charcoal at 1600 burn ticks each; the furnace has not been
        // lit.
        assertEquals(3200, k.fuelTicks());
        assertFalse(k.lit());

        // The holo sign's client read (CLIENT_VIEW) gives the same reading as the server's slot read.
        var client = HoloSignBlockEntity.surveyAll(HOST.clientLevel, chest);
        var server = HoloSignBlockEntity.surveyAll(HOST.level, chest);
        for (int ctx : new int[]{HoloSignBlockEntity.CTX_STORAGE, HoloSignBlockEntity.CTX_SMELT})
            assertEquals(server[ctx], client[ctx], HoloSignBlockEntity.CTX_NAMES[ctx]);
        assertEquals(45, client[HoloSignBlockEntity.CTX_STORAGE].a());
        // 3200 fuel ticks at 20 ticks per second give the 160 seconds in the smelt context's c
        // value.
        assertEquals(160, client[HoloSignBlockEntity.CTX_SMELT].c()); // fuel seconds
    }

    @Test
    void scan2GogglesShowStorageTilesAndArmorGauges() {
        // Facing yaw 180, north, the chest and the stand at z below 0 lie ahead of the player.
        go(200, 180);
        box(new BlockPos(198, 63, -3), chest(Direction.SOUTH)).setItem(0, new ItemStack(Items.COAL, 64));
        stand(202.5, -2.5, Items.IRON_HELMET, Items.IRON_CHESTPLATE);
        sweep();
        assertFalse(frame().contains("CHEST"), "nothing without goggles");
        wear(true);
        List<String> t = frame();
        // One stack of 64 coal fills 1 of 27 slots; the half-armoured stand reads IRON, PARTIAL
        // and armour 2 + 6 = 8 from its helmet and chestplate.
        assertTrue(t.contains("CHEST") && t.contains("1/27 SLOTS") && t.contains("1 TYPES"), t.toString());
        assertTrue(t.contains("IRON") && t.contains("PARTIAL") && t.contains("8"), t.toString());
        assertTrue(RenderLog.vertices(WORLD) > 0);
    }

    @Test
    void scan3GogglesReadTheBlockLookedAt() {
        go(400, 0);
        BlockPos furnace = new BlockPos(400, 63, 4);
        ((AbstractFurnaceBlockEntity) box(furnace, Blocks.FURNACE.defaultBlockState())).setItem(0, new ItemStack(Items.COAL, 3));
        wear(true);
        HOST.lookAt(Vec3.atCenterOf(furnace));
        // Six ticks cover the look-at dwell before the goggles read the block.
        HOST.tick(6);
        List<String> t = frame();
        // The read for an unlit furnace with 3 coal in its input: hardness, COLD, the three slot
        // counts and the biome; the light line ends with the block's Y of 63.
        assertTrue(t.containsAll(List.of("FURNACE", "HARDNESS 3.5", "COLD", "IN 3  FUEL 0  OUT 0", "PLAINS")), t.toString());
        assertTrue(t.stream().anyMatch(s -> s.startsWith("LIGHT ") && s.endsWith("Y 63")), t.toString());
    }

    @Test
    void scan4MachineryBridgeStaysQuietWithoutCreateOrSable() {
        go(600, 0);
        BlockPos monitor = new BlockPos(600, 63, 3);
        // No Create or Sable source is present, so the bridge stays inactive with nothing tracked
        // or mounted, MotionLink has no source, and the wide monitor still draws its cells but
        // none beginning with MACHINERY.
        HOST.placeAnywhere(new ItemStack(VectorItems.GLASS_MONITOR_WIDE), monitor);
        HOST.lookAt(Vec3.atCenterOf(monitor));
        HOST.tick(20);
        assertFalse(MachineryBridge.active());
        assertTrue(MachineryBridge.tracks().isEmpty());
        assertNull(MachineryBridge.mounted());
        assertFalse(MotionLink.present());
        assertTrue(MotionLink.near(HOST.clientLevel, HOST.clientPlayer.position(), 128).isEmpty());
        HOST.renderFrame(0);
        List<String> cells = RenderLog.texts("GlassMonitorRenderer");
        assertFalse(cells.isEmpty());
        assertTrue(cells.stream().noneMatch(s -> s.startsWith("MACHINERY")), cells.toString());
    }

    @Test
    void scan5WorldPanelsArePlacedDrawnAndCleared() {
        go(800, 0);
        // Panels from earlier tests are cleared so that the count starts at 1/4.
        WorldPanel.clearAll();
        assertEquals("world not loaded", placedWithoutWorld);
        assertEquals("GLASS PANEL deployed (1/4)", WorldPanel.place(HOST.mc));
        List<String> t = frame();
        assertTrue(t.containsAll(List.of("VX GLASS PANEL", "HP    20 / 20", "HOSTILES  0", "NEARBY STORAGE",
                "THREAT DATA", "NO CONTACTS", "SYS")), t.toString());
        // The POS line prints the player's block coordinates from go(800, 0).
        assertTrue(t.contains("POS   800 / 63 / 0"), t.toString());
        assertEquals("GLASS PANEL cleared (1)", WorldPanel.clearAll());
        assertFalse(frame().contains("VX GLASS PANEL"));
    }

    // ── rules the jobs rest on ──────────────────────────────────────────────

    @Test
    void storageFeedSendsOnlyChangesAndDropsWhatIsGoneOrOutOfRange() {
        go(1000, 0);
        BlockPos left = new BlockPos(1000, 63, 5), right = left.east(), loot = new BlockPos(996, 63, 5),
                buried = new BlockPos(994, 63, 5), far = new BlockPos(1030, 63, 0);
        // a double chest facing north: the LEFT half has its partner clockwise (east)
        box(left, chest(Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.LEFT));
        box(right, chest(Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.RIGHT)).setItem(5, new ItemStack(Items.ARROW, 3));
        ((RandomizableContainerBlockEntity) box(loot, Blocks.BARREL.defaultBlockState()))
                .setLootTable(ResourceLocation.withDefaultNamespace("chests/village"));
        box(buried, chest(Direction.SOUTH));
        // Stone south of the buried chest, which faces south, blocks its open face, so its summary
        // face is -1.
        HOST.level.setBlockAndUpdate(buried.south(), Blocks.STONE.defaultBlockState());
        // far sits 30 blocks east of the player, outside the 24-block feed range until the player
        // moves there.
        box(far, chest(Direction.NORTH));
        sweep();

        StorageSummary pair = StorageClient.get(left);
        assertNull(StorageClient.get(right), "a double chest is summarised once, from its lower half");
        // The pair counts 2 × 27 = 54 slots, names its partner side EAST, and includes the 3
        // arrows held in the right half.
        assertEquals(54, pair.size());
        assertEquals(Direction.EAST.get3DDataValue(), pair.other());
        assertEquals(3, pair.items());
        StorageSummary unrolled = StorageClient.get(loot);
        assertTrue(unrolled.unopened());
        assertEquals(27, unrolled.size());
        assertEquals(0, unrolled.used());
        assertEquals(-1, StorageClient.get(buried).face(), "open face blocked");
        assertNull(StorageClient.get(far), "beyond 24 blocks");

        sweep();
        // A second sweep with nothing changed keeps the same cached object, so nothing new was
        // sent for it.
        assertSame(pair, StorageClient.get(left), "an unchanged summary is not sent again");
        ((BaseContainerBlockEntity) HOST.level.getBlockEntity(left)).setItem(0, new ItemStack(Items.COAL, 1));
        HOST.level.removeBlock(loot, false);
        sweep();
        assertNotSame(pair, StorageClient.get(left));
        assertEquals(4, StorageClient.get(left).items());
        assertNull(StorageClient.get(loot), "removed container is gone from the cache");

        // Moved 30 blocks east, the player leaves the pair out of range while far comes in.
        HOST.moveTo(1030.5, Host.GROUND, 0.5, 0, 0);
        sweep();
        assertNull(StorageClient.get(left), "out of range: gone");
        assertNotNull(StorageClient.get(far));
    }

    @Test
    void gaugesShowOnlyWithGogglesOrALitConsoleNearby() {
        go(1200, 180);
        box(new BlockPos(1200, 63, -3), chest(Direction.SOUTH)).setItem(0, new ItemStack(Items.ARROW, 1));
        // near sits a few blocks from the player; far is about 30 blocks south, outside the range
        // a lit console covers.
        BlockPos near = console(new BlockPos(1196, 63, 2)), far = console(new BlockPos(1200, 63, 30));
        sweep();
        assertFalse(frame().contains("CHEST"), "unlit console, no goggles");
        // The player walks up to far to switch it on and then returns; LIT is checked on the
        // server's block state.
        HOST.moveTo(1200.5, Host.GROUND, 28.5, 0, 0);
        toggle(far);
        go(1200, 180);
        HOST.tick(10);
        assertTrue(HOST.level.getBlockState(far).getValue(HoloConsoleBlock.LIT));
        assertFalse(frame().contains("CHEST"), "lit console 29 blocks away");
        toggle(near);
        assertEquals("CONSOLE  ONLINE", HOST.clientPlayer.lastActionBar());
        // moveTo turns the player north again, towards the chest, before the frame.
        HOST.moveTo(1200.5, Host.GROUND, 0.5, 180, 0);
        assertTrue(frame().contains("CHEST"), "lit console within 24 blocks");
        toggle(near);
        HOST.moveTo(1200.5, Host.GROUND, 0.5, 180, 0);
        assertFalse(frame().contains("CHEST"), "switched off again");
    }

    @Test
    void storageTilesFollowFaceDistanceLootFillAndTheTileCap() {
        go(1400, 180);
        BaseContainerBlockEntity full = box(new BlockPos(1398, 63, -3), chest(Direction.SOUTH));
        // full holds 64 coal in all 27 slots, which reads as 100% full.
        for (int i = 0; i < 27; i++) full.setItem(i, new ItemStack(Items.COAL, 64));
        BaseContainerBlockEntity many = box(new BlockPos(1402, 63, -3), chest(Direction.SOUTH));
        Item[] kinds = {Items.COAL, Items.CHARCOAL, Items.ARROW, Items.TIPPED_ARROW, Items.MAP, Items.FILLED_MAP,
                Items.WHITE_DYE, Items.RED_DYE, Items.GREEN_DYE, Items.BLUE_DYE, Items.CYAN_DYE, Items.AMETHYST_SHARD, Items.IRON_INGOT};
        // many holds 13 kinds of item with counts from 20 down to 8; the tile shows 13 TYPES with
        // a +7 MORE badge for those it doesn't list.
        for (int i = 0; i < kinds.length; i++) many.setItem(i, new ItemStack(kinds[i], 20 - i));
        ((RandomizableContainerBlockEntity) box(new BlockPos(1394, 63, -3), chest(Direction.SOUTH)))
                .setLootTable(ResourceLocation.withDefaultNamespace("chests/village"));
        // At z -12 this chest falls in the far tier: 32 arrows are half a stack, 0.5 / 27 ≈ 1.85%
        // of its slots, shown as 2%.
        box(new BlockPos(1400, 63, -12), chest(Direction.SOUTH)).setItem(0, new ItemStack(Items.ARROW, 32));
        box(new BlockPos(1406, 63, -3), chest(Direction.NORTH)).setItem(0, new ItemStack(Items.COAL, 1)); // faces away
        box(new BlockPos(1400, 63, -20), chest(Direction.SOUTH)); // beyond storageFar
        wear(true);
        sweep();
        List<String> t = frame();
        assertEquals(4, count(t, "CHEST") + count(t, "2%"), t.toString()); // three near tiles + one far
        assertTrue(t.containsAll(List.of("27/27 SLOTS", "100", "% FULL")), "full chest: " + t);
        assertTrue(t.containsAll(List.of("13 TYPES", "+7 MORE")), "overflow badge: " + t);
        assertTrue(t.containsAll(List.of("LOOT", "UNOPENED", "LOOT NOT ROLLED")), "unrolled loot: " + t);
        assertTrue(t.contains("2%"), "far tier shows only the percentage: " + t);
        assertFalse(t.contains("1/27 SLOTS"), "tile on a face turned away: " + t);
        assertFalse(t.contains("EMPTY"), "beyond storageFar: " + t);
        // The settings object outlives this test, so the cap is put back in finally whatever the
        // asserts do.
        HoloConfig hc = HoloConfig.get();
        int cap = hc.storageMaxTiles;
        hc.storageMaxTiles = 2;
        try {
            List<String> two = frame();
            // With a cap of 2 only the two nearest tiles stay: full and many, each about 3.6
            // blocks off, not the loot chest about 6.7 blocks away or the far one about 12.
            assertEquals(2, count(two, "CHEST"), two.toString());
            assertFalse(two.contains("UNOPENED") || two.contains("2%"), "only the nearest tiles: " + two);
        } finally {
            hc.storageMaxTiles = cap;
        }
    }

    @Test
    void armorGaugesReadStateDurabilityAndDistance() {
        go(1600, 0);
        wear(true);
        // An empty stand, a fully armoured one, and a third 9 blocks north carrying just a helmet.
        stand(1598.5, -2.5);
        ArmorStand ready = stand(1602.5, -2.5, Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS);
        stand(1600.5, -8.5, Items.IRON_HELMET); // beyond armorGaugeDistance
        HOST.tick(2);
        List<String> t = frame();
        // A full iron set gives armour 2 + 6 + 5 + 2 = 15 and toughness 0.
        assertTrue(t.containsAll(List.of("EMPTY", "READY", "15", "TOUGH 0")), t.toString());
        assertFalse(t.contains("PARTIAL"), "stand 9 blocks away drawn: " + t);
        // Damage 190 leaves the iron boots 5 of their 195 durability, 5 / 195 ≈ 2.6%, shown as 3%
        // and switching the stand to REPAIR.
        ready.getItemBySlot(EquipmentSlot.FEET).setDamageValue(190);
        HOST.tick(1);
        t = frame();
        assertTrue(t.contains("REPAIR") && t.contains("3%") && !t.contains("READY"), t.toString());
    }

    @Test
    void assayRowsDwellReachAndGogglesOff() {
        go(1800, 0);
        BlockPos stone = new BlockPos(1799, 63, 4), bedrock = new BlockPos(1800, 63, 4), red = new BlockPos(1801, 63, 4),
                chest = new BlockPos(1802, 63, 4), beyond = new BlockPos(1800, 64, 40);
        HOST.level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        HOST.level.setBlockAndUpdate(bedrock, Blocks.BEDROCK.defaultBlockState());
        HOST.level.setBlockAndUpdate(red, Blocks.REDSTONE_BLOCK.defaultBlockState());
        box(chest, chest(Direction.SOUTH)).setItem(2, new ItemStack(Items.ARROW, 9)); // tile faces away
        HOST.level.setBlockAndUpdate(beyond, Blocks.STONE.defaultBlockState());
        wear(true);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        // Expected title and detail per block: stone mined by an empty hand drops nothing, bedrock
        // can't be broken, a redstone block gives 15, and the chest holds one stack of 9 arrows.
        String[][] reads = {
                {"STONE", "WRONG TOOL — NO DROP"}, {"BEDROCK", "UNBREAKABLE"},
                {"REDSTONE_BLOCK", "SIGNAL 15/15"}, {"CHEST", "1 STACKS · 9 ITEMS"}};
        BlockPos[] at = {stone, bedrock, red, chest};
        for (int i = 0; i < at.length; i++) {
            HOST.lookAt(Vec3.atCenterOf(at[i]));
            // Five ticks of looking are not enough; the sixth completes the dwell.
            HOST.tick(5);
            assertFalse(frame().contains(reads[i][0]), "read before the 6-tick dwell: " + reads[i][0]);
            HOST.tick(1);
            List<String> t = frame();
            assertTrue(t.contains(reads[i][0]) && t.contains(reads[i][1]), t.toString());
        }
        // Back at the start, the stone 40 blocks south lies past the 32-block ray.
        HOST.moveTo(1800.5, Host.GROUND, 0.5, 0, 0);
        HOST.lookAt(Vec3.atCenterOf(beyond));
        HOST.tick(8);
        assertFalse(frame().contains("STONE"), "block 40 blocks away is beyond the 32-block ray");

        // The stand 3 blocks south gives RANGE 3.0m (3.5 - 0.5) and armour 2 + 6 = 8; the look
        // aims one block above its feet.
        ArmorStand as = stand(1800.5, 3.5, Items.IRON_HELMET, Items.IRON_CHESTPLATE);
        HOST.tick(1);
        HOST.lookAt(as.position().add(0, 1, 0));
        HOST.tick(6);
        List<String> t = frame();
        assertTrue(t.containsAll(List.of("HP 20 / 20", "ARMOUR 8", "RANGE 3.0m")), t.toString());
        wear(false);
        HOST.tick(1);
        assertFalse(frame().contains("HP 20 / 20"), "goggles off: no read");
    }

    @Test
    void worldPanelsKeepFourDropTheOldestAndSkipBlockedWings() {
        go(2000, 0);
        WorldPanel.clearAll();
        // Looking south, the panel sits 2.2 blocks ahead; its STORAGE wing swings out west of it (+x here).
        HOST.level.setBlockAndUpdate(new BlockPos(2002, 64, 2), Blocks.STONE.defaultBlockState());
        // The creeper at (2004.5, 8.5) is √(4² + 8²) ≈ 8.9 blocks from the player, read as 9M.
        var creeper = EntityType.CREEPER.create(HOST.level);
        creeper.moveTo(2004.5, Host.GROUND, 8.5, 0, 0);
        HOST.level.addFreshEntity(creeper);
        HOST.tick(2);
        WorldPanel.place(HOST.mc);
        List<String> t = frame();
        assertEquals(1, count(t, "VX GLASS PANEL"));
        assertFalse(t.contains("NEARBY STORAGE"), "wing blocked by the wall: " + t);
        assertTrue(t.containsAll(List.of("HOSTILES  1", "CREEPER  9M", "SYS")), t.toString());

        // Facing north, away from the wall, the next panels have room for their wings.
        HOST.moveTo(2000.5, Host.GROUND, 0.5, 180, 0);
        for (int i = 0; i < 3; i++) assertEquals("GLASS PANEL deployed (" + (i + 2) + "/4)", WorldPanel.place(HOST.mc));
        // A fifth placement still reports 4/4: the oldest panel, the walled one, is dropped.
        assertEquals("GLASS PANEL deployed (4/4)", WorldPanel.place(HOST.mc));
        t = frame();
        assertEquals(4, count(t, "VX GLASS PANEL"));
        assertEquals(4, count(t, "NEARBY STORAGE"), "the oldest (walled) panel was dropped: " + t);
        assertEquals("GLASS PANEL cleared (4)", WorldPanel.clearAll());
    }

    @Test
    void motionLinkSoftFailsOnABrokenSource() {
        go(2200, 0);
        try {
            // A source that throws still counts as bound, but near catches the failure and returns
            // an empty list; a null result and a null level give empty lists as well.
            MotionLink.bind((w, from, r) -> { throw new IllegalStateException("probe broke"); });
            assertTrue(MotionLink.present());
            assertTrue(MotionLink.near(HOST.clientLevel, Vec3.ZERO, 64).isEmpty());
            MotionLink.bind((w, from, r) -> null);
            assertTrue(MotionLink.near(HOST.clientLevel, Vec3.ZERO, 64).isEmpty());
            assertTrue(MotionLink.near(null, Vec3.ZERO, 64).isEmpty());
        } finally {
            // Unbinding in finally leaves no source behind for later tests, which expect
            // MotionLink to be absent.
            MotionLink.bind(null);
        }
    }
}
