/*
 * Exercises the holo sign in the shared booted host: bare-hand uses cycle a mode lock, a survey on
 * the server tick stores a reading in the block entity, and a renderer draws the reading as text
 * that fades with distance. Readings are checked through the saved tag keys Ctx, Pct, V, T0, N0
 * and T2, through the client copy to prove syncing, and through the HoloSignRenderer render-log
 * section. Each case builds its surroundings (farmland, chests, furnaces, cows, shelves, water)
 * beside a newly placed sign, then calls survey(), which stands the player 2.5 blocks north of the
 * sign for 20 ticks and reads the saved tag.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** HOLO-6..8: the holo sign's mode lock, its survey of the surroundings on the server tick, and its hologram. */
class HoloSignTest {
    static final Host H = Host.boot(Path.of("target", "test-run").toAbsolutePath());

    @BeforeAll
    static void world() { H.startWorld("holo-sign"); }

    /**
     * Stands 2.5 blocks north looking down 30 degrees and places the sign on top of the block
     * below, ticking once.
     */
    static BlockPos sign(int x, int z) {
        BlockPos s = new BlockPos(x, 63, z);
        H.moveTo(x + 0.5, 63, z - 2.5, 0, 30);
        H.place(new ItemStack(VectorItems.HOLO_SIGN_ITEM), s.below(), Direction.UP);
        H.tick(1);
        return s;
    }
    /** One survey period with the player beside the sign. */
    static CompoundTag survey(BlockPos s) {
        H.moveTo(s.getX() + 0.5, 63, s.getZ() - 2.5, 0, 0);
        H.tick(20);
        return nbt(s);
    }
    /** "Ctx Pct [a, b, c, d]" of a sign's stored reading. */
    static String read(CompoundTag t) { return t.getInt("Ctx") + " " + t.getInt("Pct") + " " + Arrays.toString(Arrays.copyOf(t.getIntArray("V"), 4)); }
    static CompoundTag nbt(BlockPos s) { return H.level.getBlockEntity(s).saveWithoutMetadata(H.level.registryAccess()); }
    static HoloSignBlockEntity client(BlockPos s) { return (HoloSignBlockEntity) H.clientLevel.getBlockEntity(s); }
    /**
     * Sets without ticking; the next survey() does the ticking.
     */
    static void set(BlockPos p, BlockState st) { H.level.setBlockAndUpdate(p, st); }
    static void set(BlockPos p, Block b) { set(p, b.defaultBlockState()); }
    static void put(BlockPos p, int slot, ItemStack st) { ((Container) H.level.getBlockEntity(p)).setItem(slot, st); }
    static void wheat(int x, int z) { set(new BlockPos(x, 63, z), ((CropBlock) Blocks.WHEAT).getStateForAge(2)); }
    static void cow(double x, double z, boolean calf) {
        Cow c = EntityType.COW.create(H.level);
        c.moveTo(x, 63, z, 0, 0);
        // A negative age of -24000 makes the cow a calf.
        if (calf) c.setAge(-24000);
        H.level.addFreshEntity(c);
    }
    /** 3x3 farmland from (x, z), the first row wet; wheat ripe in the first column, half grown elsewhere. */
    static void field(int x, int z) {
        // Moisture 7 only in the first row (dz 0); age 7 (ripe) only in the first column (dx 0),
        // age 3 in the rest.
        for (int dx = 0; dx < 3; dx++)
            for (int dz = 0; dz < 3; dz++) {
                set(new BlockPos(x + dx, 62, z + dz), Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, dz == 0 ? 7 : 0));
                set(new BlockPos(x + dx, 63, z + dz), ((CropBlock) Blocks.WHEAT).getStateForAge(dx == 0 ? 7 : 3));
            }
    }
    static void use(BlockPos s) {
        H.hold(ItemStack.EMPTY);
        H.use(s, Direction.UP);
        H.tick(1);
    }

    @Test
    void holo6ClicksCycleTheModeLockAndSneakResetsIt() {
        BlockPos s = sign(0, 60);
        set(s.offset(1, 0, 2), Blocks.CHEST);
        set(s.offset(-1, 0, 2), Blocks.BARREL);
        // Modes in the order bare-hand uses step through them from AUTO; index i is also the
        // stored Lock value, and AUTO stores no Lock and reads -1.
        String[] modes = {"AMBIENT", "CROP", "HYDRO", "STORAGE", "SMELT", "LIVESTOCK", "ARCANE", "AUTO"};
        for (int i = 0; i < modes.length; i++) {
            int sounds = H.level.sounds.size();
            use(s);
            assertEquals("HOLO-SIGN  MODE  " + modes[i], H.clientPlayer.lastActionBar());
            assertEquals(SoundEvents.AMETHYST_BLOCK_CHIME, H.level.sounds.get(sounds).sound());
            // Lock is present for the first seven modes only.
            assertEquals(i < 7, nbt(s).contains("Lock"), "Lock is stored only when set");
            assertEquals(i < 7 ? i : -1, client(s).locked(), "lock synced");
            // At STORAGE (i 3) V[1] is already 2, the chest and the barrel, without waiting for a
            // survey tick.
            if (i == 3) assertEquals(2, nbt(s).getIntArray("V")[1], "read at once: 2 boxes");
        }
        // Two more uses from AUTO go to AMBIENT (0) and then CROP (1).
        use(s);
        use(s);
        assertEquals(1, client(s).locked());
        // A sneaking use resets the lock to AUTO whatever it was.
        H.sneak(true);
        use(s);
        assertEquals("HOLO-SIGN  MODE  AUTO", H.clientPlayer.lastActionBar());
        assertEquals(-1, client(s).locked());
        // A sneaking use while already AUTO repeats the read-out and plays exactly one sound.
        int sounds = H.level.sounds.size();
        use(s);
        H.sneak(false);
        assertEquals("HOLO-SIGN  MODE  AUTO", H.clientPlayer.lastActionBar(), "already AUTO: said again");
        assertEquals(sounds + 1, H.level.sounds.size());
    }

    @Test
    void holo7SurveyReadsTheFieldOnTheServerTickAndSyncs() {
        field(0, 4);
        BlockPos s = sign(1, 2);
        // Right after placing, the saved tag is empty.
        assertTrue(nbt(s).isEmpty(), "nothing read before its tick");
        CompoundTag t = survey(s);
        // The 3x3 field gives CROP (1) at 61%: 3 ripe of 9 plants on 9 plots, ready in about 30
        // minutes.
        assertEquals("1 61 [3, 9, 9, 30]", read(t), "CROP, growth, ripe, plants, plots, ETA min");
        assertEquals(new BlockPos(0, 63, 4), client(s).source(), "the nearest plant");
        assertEquals(((HoloSignBlockEntity) H.level.getBlockEntity(s)).signature(), client(s).signature(), "synced");
    }

    @Test
    void holo7EachProbeReadsItsKindOfSurroundings() {
        BlockPos st = sign(20, 20), c1 = new BlockPos(20, 63, 22), c2 = new BlockPos(21, 63, 22), br = new BlockPos(19, 63, 22);
        set(c1, Blocks.CHEST);
        set(c2, Blocks.CHEST);
        set(br, Blocks.BARREL);
        put(c1, 0, new ItemStack(Items.COAL, 64));
        put(c1, 1, new ItemStack(Items.ARROW, 10));
        put(c2, 3, new ItemStack(Items.COAL, 5));
        put(br, 0, new ItemStack(Items.AMETHYST_SHARD, 7));
        CompoundTag t = survey(st);
        // Items 64 + 10 + 5 + 7 = 86 in 3 boxes with 4 used slots of 27 × 3 = 81; fill 86 / (81 ×
        // 64) ≈ 1.7%, stored as 2.
        assertEquals("3 2 [86, 3, 4, 81]", read(t), "STORAGE, fill, items, boxes, used, slots");
        // Coal leads with 69 (64 + 5 over both chests) and amethyst is third, after the 10 arrows.
        assertEquals("minecraft:coal 69 minecraft:amethyst_shard", t.getString("T0") + " " + t.getInt("N0") + " " + t.getString("T2"));

        BlockPos sm = sign(36, 20), f = new BlockPos(36, 63, 22);
        set(f, Blocks.FURNACE);
        put(f, 1, new ItemStack(Items.COAL, 2));
        put(f, 2, new ItemStack(Items.CHARCOAL, 3));
        t = survey(sm);
        // Two coal in the fuel slot give 160 s of fuel, three charcoal sit in the output, and the
        // one furnace is not lit.
        assertEquals("4 100 [0, 1, 160, 3]", read(t), "SMELT, lit, kilns, fuel s, out");

        BlockPos lv = sign(52, 20);
        // Four cows in a row; only the last (i 3) is a calf.
        for (int i = 0; i < 4; i++) cow(51.5 + i, 22.5, i == 3);
        t = survey(lv);
        assertEquals("5 100 [4, 3, 1, 1] -1 minecraft:cow", read(t) + " " + t.getIntArray("V")[4] + " " + t.getString("T0"));

        BlockPos ar = sign(68, 20), table = new BlockPos(68, 63, 22);
        set(table, Blocks.ENCHANTING_TABLE);
        for (int dx = -2; dx <= 2; dx++) set(table.offset(dx, 0, 2), Blocks.BOOKSHELF);
        t = survey(ar);
        // Five of fifteen shelves give 5 / 15 = 33%.
        assertEquals("6 33 [5, 0, 1, 0]", read(t), "ARCANE, 5 of 15 shelves, stands, tables, powder");

        BlockPos hy = sign(84, 20);
        // Six water blocks, 3 by 2, at y 62 near the sign.
        for (int dx = 0; dx < 3; dx++)
            for (int dz = 0; dz < 2; dz++) set(new BlockPos(84 + dx, 62, 22 + dz), Blocks.WATER);
        t = survey(hy);
        assertEquals("2 11 [6, 0, -1, 1]", read(t), "HYDRO, springs, flows, still, depth");
    }

    @Test
    void holo7ThresholdsNearestWinsUnopenedLootAndSyncOnChange() {
        // STORAGE needs two boxes; a never-opened loot chest counts but is not read
        BlockPos s = sign(0, 40), a = new BlockPos(0, 63, 42), loot = new BlockPos(2, 63, 42);
        set(a, Blocks.CHEST);
        put(a, 0, new ItemStack(Items.COAL, 5));
        // A single box is not enough for STORAGE, so no reading is stored.
        assertTrue(survey(s).isEmpty(), "one box: AMBIENT");
        set(loot, Blocks.CHEST);
        put(loot, 0, new ItemStack(Items.ARROW, 40));
        ((RandomizableContainerBlockEntity) H.level.getBlockEntity(loot)).setLootTable(ResourceLocation.withDefaultNamespace("chests/simple_dungeon"));
        // Ctx 3 with 5 items in 2 boxes, 1 used slot and 27 slots: the loot chest counts as a box
        // but its arrows and slots are not read. Fill 5 / (27 × 64) rounds to 0.
        assertEquals("3 0 [5, 2, 1, 27]", read(survey(s)));
        // synced only on change: a client copy edited in place stays until the reading moves
        CompoundTag fake = new CompoundTag();
        fake.putInt("Ctx", 5);
        // Overwrites only the client copy with Ctx 5.
        client(s).loadWithComponents(fake, H.level.registryAccess());
        survey(s);
        assertEquals(5, client(s).context(), "no resend while nothing changed");
        // One more coal changes the reading, so it is resent: context 3 again and va() 6, the five
        // coal plus one.
        put(a, 1, new ItemStack(Items.COAL, 1));
        survey(s);
        assertEquals(3, client(s).context());
        assertEquals(6, client(s).va());

        // LIVESTOCK needs four heads
        BlockPos l = sign(20, 40);
        for (int i = 0; i < 3; i++) cow(19.5 + i, 42.5, false);
        // Three cows are one short of the four heads needed, so no reading.
        assertTrue(survey(l).isEmpty(), "three heads: AMBIENT");
        cow(22.5, 42.5, false);
        assertEquals(5, survey(l).getInt("Ctx"));

        // CROP needs a plot or three plants
        BlockPos c = sign(36, 40);
        wheat(35, 42);
        wheat(36, 42);
        // Two plants, no plot: still AMBIENT; a third plant gives CROP (1).
        assertTrue(survey(c).isEmpty(), "two plants: AMBIENT");
        wheat(37, 42);
        assertEquals(1, survey(c).getInt("Ctx"));

        // the nearest qualified context wins over a more volatile one
        BlockPos n = sign(52, 40);
        set(new BlockPos(52, 63, 41), Blocks.CHEST);
        set(new BlockPos(53, 63, 41), Blocks.BARREL);
        set(new BlockPos(52, 63, 44), Blocks.FURNACE);
        // The chest and barrel one block from the sign beat the furnace four blocks away: STORAGE
        // (3).
        assertEquals(3, survey(n).getInt("Ctx"));

        // no player within 32 blocks: no survey
        BlockPos far = sign(68, 40);
        set(new BlockPos(68, 63, 42), Blocks.FURNACE);
        // The player stands about 40 blocks north, so 20 ticks store nothing; survey() then brings
        // the player back and SMELT (4) is read.
        H.moveTo(68.5, 63, 40.5 - 40, 0, 0);
        H.tick(20);
        assertTrue(nbt(far).isEmpty());
        assertEquals(4, survey(far).getInt("Ctx"));
    }

    @Test
    void holo8HologramShowsTheReadoutAndFadesWithDistance() {
        // The field starts at z 102 and the sign sits at z 100.
        field(0, 102);
        BlockPos s = sign(1, 100);
        survey(s);
        List<String> crop = seen();
        assertTrue(crop.containsAll(List.of("61%", "READY IN ~30 MIN", "3 / 9 READY    9 PLOTS")), crop.toString());
        // Alpha from 2.5 blocks away, the reference for the fading check.
        int nearAlpha = maxAlpha();

        // Five uses from AUTO step through AMBIENT, CROP, HYDRO, STORAGE to SMELT.
        for (int i = 0; i < 5; i++) use(s);  // lock SMELT: no furnace around
        List<String> smelt = seen();
        assertTrue(smelt.containsAll(List.of("NO FUEL", "0 / 0 LIT    FUEL EMPTY", "OUT 0    BATCH 0%")), smelt.toString());
        for (int i = 0; i < 3; i++) use(s);  // LIVESTOCK, ARCANE, AUTO
        use(s);                              // AMBIENT
        List<String> ambient = seen();
        assertTrue(ambient.contains("CLEAR") && ambient.stream().anyMatch(l -> l.matches("\\d\\d:\\d\\d")), ambient.toString());
        H.level.setWeather(true, false);    // the ambient face follows the world: sky, clock, light
        // 300 ticks let the world clock move on so the clock and light lines change.
        H.tick(300);
        List<String> later = seen();
        H.level.setWeather(false, false);
        // Rain replaces CLEAR, and the second and third lines seen before must not reappear.
        assertTrue(later.contains("RAIN") && !later.contains(ambient.get(1)) && !later.contains(ambient.get(2)), ambient + " → " + later);

        // 20.5 blocks east of the sign's centre, facing back toward it: alpha must drop.
        H.moveTo(21.5, 63, 100.5, 90, 0);
        seen();
        assertTrue(maxAlpha() < nearAlpha, "fades between 12 and 26 blocks");
        // At 27.5 blocks nothing at all is drawn.
        H.moveTo(28.5, 63, 100.5, 90, 0);
        assertTrue(seen().isEmpty() && RenderLog.vertices("HoloSignRenderer") == 0, "nothing beyond 26 blocks");
    }

    static List<String> seen() {
        H.renderFrame(0f);
        return RenderLog.texts("HoloSignRenderer");
    }
    /**
     * Highest vertex alpha (the top colour byte) in the sign's section, 0 when nothing was drawn.
     */
    static int maxAlpha() {
        int a = 0;
        for (RenderLog.Mesh m : RenderLog.meshes("HoloSignRenderer"))
            for (var v : m.vertices()) a = Math.max(a, v.color >>> 24);
        return a;
    }
}
