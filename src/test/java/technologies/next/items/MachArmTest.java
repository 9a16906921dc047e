/*
 * Places servo arms in a shared host world and drives them as a player would, through
 * right-clicks, the config screen, config payloads, server ticks and rendered frames. Each test
 * then checks the server block entity (often through its saved NBT), its client copy, the action
 * bar, recorded sounds and the arm renderer's log. The host is booted once per class and a single
 * world is started before all tests. Each test therefore builds at its own distant coordinates, so
 * arms, chests and fires from one test stay out of another's reach.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import technologies.next.items.client.ServoArmConfigScreen;

/** MACH-1..3, MACH-5: the servo arm through the host — right-clicks, its screen, ticks and frames. */
class MachArmTest {
    /**
     * Booted once into an absolute target/test-run directory and shared by every test in the
     * class, so state such as the player's position and held item carries over between steps.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    /**
     * Section key under which the arm renderer's vertices, texts and draw entries are read from
     * RenderLog.
     */
    static final String R = "ServoArmBlockRenderer";

    /**
     * Runs once before all tests, so every test shares this world and must keep its own positions
     * apart.
     */
    @BeforeAll
    static void world() { HOST.startWorld("mach-arm"); }

    /** Places an arm at {@code at} from two blocks north of it, so it faces north; the player stays there. */
    static ServoArmBlockEntity arm(BlockPos at) {
        // Yaw 0 looks toward +z (south) in Minecraft; the assertion below shows the arm is then
        // placed facing NORTH, toward the player.
        HOST.moveTo(at.getX() + 0.5, 63, at.getZ() - 1.5, 0, 0);
        HOST.tick(1);
        // Clicks the top face of the block beneath, so the arm lands exactly at the given
        // position.
        HOST.place(new ItemStack(VectorItems.SERVO_ARM_ITEM), at.below(), Direction.UP);
        // Leaves the hand empty, so later uses act with nothing held unless a test sets an item.
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        assertEquals(Direction.NORTH, HOST.level.getBlockState(at).getValue(ServoArmBlock.FACING));
        // Returns the server copy; client reads the same position in the client level, so tests
        // can check that state was synced.
        return (ServoArmBlockEntity) HOST.level.getBlockEntity(at);
    }
    static ServoArmBlockEntity client(BlockPos at) { return (ServoArmBlockEntity) HOST.clientLevel.getBlockEntity(at); }
    static Container chest(BlockPos p) {
        HOST.level.setBlockAndUpdate(p, Blocks.CHEST.defaultBlockState());
        return (Container) HOST.level.getBlockEntity(p);
    }
    /**
     * Ticks one at a time and tests the condition after each tick, returning the 1-based count of
     * the first success. For example, a condition that becomes true on the third tick returns 3. A
     * timeout returns -1, so callers assert the result is greater than 0.
     */
    static int tickUntil(BooleanSupplier done, int max) {
        for (int i = 1; i <= max; i++) { HOST.tick(1); if (done.getAsBoolean()) return i; }
        return -1;
    }
    static void set(BlockPos p, BlockState s) { HOST.level.setBlockAndUpdate(p, s); }
    /**
     * Matches server-recorded sounds by event, by x and z at the block's center and by exact
     * pitch. A negative pitch accepts any pitch, and y is not compared.
     */
    static boolean heard(BlockPos at, net.minecraft.sounds.SoundEvent e, float pitch) {
        return HOST.level.sounds.stream().anyMatch(s -> s.sound() == e && (pitch < 0 || s.pitch() == pitch)
                && s.x() == at.getX() + 0.5 && s.z() == at.getZ() + 0.5);
    }
    /**
     * Reads TSeq from saved NBT; mach3DutyRules uses it as the running count of duties the arm has
     * answered.
     */
    static int seq(ServoArmBlockEntity be) { return be.saveWithoutMetadata(HOST.level.registryAccess()).getInt("TSeq"); }

    @Test
    void mach1ModeCyclingAndConfigScreen() {
        BlockPos at = new BlockPos(100, 63, 0);
        ServoArmBlockEntity be = arm(at);
        // A plain use on a fresh arm moves it to SORT; with no chests around, the action bar
        // reports that it needs 2 stations.
        assertEquals("SUCCESS", HOST.use(at, Direction.NORTH).name());
        HOST.tick(1);
        assertEquals("Servo Arm  SORT  NEEDS 2 STATIONS  ·  FIRE WATCH ARMED", HOST.clientPlayer.lastActionBar());
        assertEquals(ServoArmBlockEntity.MODE_SORT, client(at).mode());
        // The expected pitch is the float sum 1.1f + 0.22f compared with ==, so the arm must
        // produce that exact float value.
        assertTrue(heard(at, SoundEvents.IRON_TRAPDOOR_CLOSE, 1.1f + 0.22f));

        // A sneaking use opens the config screen on the client instead of cycling the mode.
        HOST.sneak(true);
        HOST.use(at, Direction.NORTH);
        HOST.sneak(false);
        assertInstanceOf(ServoArmConfigScreen.class, HOST.mc.screen);
        // Presses buttons by their label text exactly as it stands, leading spaces included, and
        // && stops at the first label that is not found.
        assertTrue(HOST.press("   Greet") && HOST.press("Speed: Normal") && HOST.press("Sound: On"));
        HOST.tick(1);
        // Server state is checked through the saved Mode, Fast and Sound keys, and then on the
        // client copy to prove the change was synced.
        var nbt = be.saveWithoutMetadata(HOST.level.registryAccess());
        assertEquals(ServoArmBlockEntity.MODE_GREET, nbt.getInt("Mode"));
        assertTrue(nbt.getBoolean("Fast") && !nbt.getBoolean("Sound"));
        assertTrue(client(at).isFast() && !client(at).soundOn());
        assertTrue(HOST.press("Done"));
        assertNull(HOST.mc.screen);
    }

    @Test
    void mach1ConfigRules() {
        BlockPos at = new BlockPos(200, 63, 0);
        ServoArmBlockEntity be = arm(at);
        // the server's own sneak use is consumed: neither mode nor tool changes
        HOST.sneak(true);
        HOST.use(at, Direction.NORTH);
        HOST.sneak(false);
        // Clears whatever screen the sneaking use may have opened, so it does not linger into the
        // steps below.
        HOST.mc.setScreen(null);
        assertEquals(0, be.mode());
        assertEquals(ServoArmBlockEntity.TOOL_NONE, be.toolOverride());
        // any held item cycles; OFF wraps back to IDLE
        HOST.hold(new ItemStack(Items.COAL));
        // Four uses bring the mode back to where it started, so the use cycle has four modes.
        for (int i = 0; i < 4; i++) HOST.use(at, Direction.NORTH);
        HOST.tick(1);
        assertEquals(ServoArmBlockEntity.MODE_IDLE, be.mode());
        assertEquals("Servo Arm  IDLE  ·  FIRE WATCH ARMED", HOST.clientPlayer.lastActionBar());
        // config from beyond 8 blocks is ignored; in reach the mode is clamped to 0..3
        HOST.moveTo(at.getX() + 9.5, 63, at.getZ() + 0.5, 0, 0);
        // Asks for mode 2 with fast on; the asserts below show that neither mode nor fast changed.
        ClientPlayNetworking.send(new ServoArmNet.ConfigPayload(at, 2, true, false));
        // Two ticks give the payload time to reach the server and the result time to sync back.
        HOST.tick(2);
        assertEquals(ServoArmBlockEntity.MODE_IDLE, be.mode());
        assertFalse(be.isFast());
        // Exactly 8 blocks away is still within reach.
        HOST.moveTo(at.getX() + 8.5, 63, at.getZ() + 0.5, 0, 0);
        ClientPlayNetworking.send(new ServoArmNet.ConfigPayload(at, 9, true, true));
        HOST.tick(2);
        // 9 clamps to the top of 0..3, giving OFF; -5 below clamps to the bottom, giving IDLE.
        // Both are read from the client copy, so the sync is covered too.
        assertEquals(ServoArmBlockEntity.MODE_OFF, client(at).mode());
        ClientPlayNetworking.send(new ServoArmNet.ConfigPayload(at, -5, false, true));
        HOST.tick(2);
        assertEquals(ServoArmBlockEntity.MODE_IDLE, client(at).mode());
    }

    @Test
    void mach2SortsOneItemPerSweep() {
        BlockPos at = new BlockPos(300, 63, 0);
        arm(at);
        // The source is in front of the north-facing arm and the destination is to its east;
        // mach5ArmMotionAndDrawing shows these as yaws 0 and -90.
        Container src = chest(at.north()), dst = chest(at.east());
        src.setItem(0, new ItemStack(Items.COAL, 5));
        HOST.use(at, Direction.NORTH);
        // Waits up to 100 ticks for the first item; took holds how many ticks that needed.
        int took = tickUntil(() -> !dst.getItem(0).isEmpty(), 100);
        assertTrue(took > 0, "one sweep moves an item");
        assertEquals(4, src.getItem(0).getCount());
        assertEquals(1, dst.getItem(0).getCount());
        assertTrue(heard(at, SoundEvents.ITEM_PICKUP, -1));
        // After 80 more ticks the destination holds exactly 2, which pins the pace at one item per
        // 80-tick sweep.
        HOST.tick(80);
        assertEquals(2, dst.getItem(0).getCount(), "one item per 80-tick sweep");
        HOST.tick(1);
        // Checked on the client copy one tick later, so the sweep phase and working flag are
        // synced.
        assertEquals(2, client(at).workPhase());
        assertTrue(client(at).isWorking());
    }

    @Test
    void mach2StationRules() {
        BlockPos at = new BlockPos(400, 63, 0);
        arm(at);
        // a double chest is one station
        Container src = chest(at.north());
        set(at.north().west(), Blocks.CHEST.defaultBlockState().setValue(net.minecraft.world.level.block.ChestBlock.TYPE,
                net.minecraft.world.level.block.state.properties.ChestType.LEFT));
        // The east chest gets 27 stacks of 64 sticks, so it has no free slot for coal.
        Container dst = chest(at.east());
        src.setItem(0, new ItemStack(Items.COAL, 5));
        for (int i = 0; i < 27; i++) dst.setItem(i, new ItemStack(Items.STICK, 64));
        HOST.tick(21);
        HOST.use(at, Direction.NORTH);
        HOST.tick(1);
        // The left-half chest west of the source joins it as one station, so the count is 2 and
        // not 3. The full text is passed as the failure message.
        assertTrue(HOST.clientPlayer.lastActionBar().startsWith("Servo Arm  SORTING  2 STATIONS  ·  PHASE 0"), HOST.clientPlayer.lastActionBar());
        HOST.tick(100);
        assertEquals(5, src.getItem(0).getCount(), "destination full: nothing moves");
        // Freeing a single slot is enough for the next sweep to move one coal within 100 ticks.
        dst.setItem(3, ItemStack.EMPTY);
        assertTrue(tickUntil(() -> src.getItem(0).getCount() == 4, 100) > 0);
        set(at.east(), Blocks.AIR.defaultBlockState());
        HOST.tick(100);
        // With the east chest removed, the source stays at 4 and the client no longer reports
        // working.
        assertEquals(4, src.getItem(0).getCount(), "destination gone: nothing moves");
        assertFalse(client(at).isWorking());
    }

    @Test
    void mach3DutiesFireTntCreeperCleaning() {
        BlockPos at = new BlockPos(500, 63, 0);
        arm(at);
        ServoArmBlockEntity cbe = client(at);
        // The fire sits 3 blocks east and 1 south of the arm.
        BlockPos fire = at.offset(3, 0, 1);
        set(fire, Blocks.FIRE.defaultBlockState());
        // A one-element array lets the lambda record whether the client arm ever held the
        // extinguisher while waiting for the fire to clear; |= keeps a true once seen.
        boolean[] ext = {false};
        assertTrue(tickUntil(() -> { ext[0] |= cbe.heldTool() == ServoArmBlockEntity.TOOL_EXT; return HOST.level.getBlockState(fire).isAir(); }, 80) > 0);
        assertTrue(ext[0], "the client arm takes up the extinguisher");
        assertTrue(heard(at, SoundEvents.FIRE_EXTINGUISH, -1));
        // The level event is matched by its type code and the fire's exact position.
        assertTrue(HOST.level.events.stream().anyMatch(e -> e.type() == 1009 && e.pos().equals(fire)));
        HOST.tick(20);
        // Spray shows up as CLOUD particles in the client level within 20 more ticks.
        assertTrue(HOST.clientLevel.particles.stream().anyMatch(p -> p.options() == ParticleTypes.CLOUD), "spray");

        // Three threats on different sides: primed TNT, a creeper lit with ignite and swell
        // direction 1, and a creeper set on fire for 30 seconds.
        PrimedTnt tnt = EntityType.TNT.create(HOST.level);
        tnt.setPos(at.getX() - 1.5, 63, at.getZ() + 3.5);
        Creeper lit = EntityType.CREEPER.create(HOST.level);
        lit.setPos(at.getX() + 3.5, 63, at.getZ() - 1.5);
        lit.ignite();
        lit.setSwellDir(1);
        Creeper burning = EntityType.CREEPER.create(HOST.level);
        burning.setPos(at.getX() - 3.5, 63, at.getZ() - 1.5);
        burning.igniteForSeconds(30);
        for (var e : new net.minecraft.world.entity.Entity[]{tnt, lit, burning}) HOST.level.addFreshEntity(e);
        // Once the TNT entity is gone, a TNT block must stand where it was.
        assertTrue(tickUntil(tnt::isRemoved, 70) > 0);
        assertTrue(HOST.level.getBlockState(tnt.blockPosition()).is(Blocks.TNT), "TNT block back");
        // The lit creeper's swell direction is reversed to -1, and the burning one is put out.
        assertEquals(-1, lit.getSwellDir());
        assertFalse(burning.isOnFire());
        // The still-live creeper is discarded so it does not act on the shared world later.
        lit.discard();

        // A chest 2 blocks west gives the arm a station for items it cleans up.
        Container box = chest(at.offset(-2, 0, 0));
        ItemEntity drop = new ItemEntity(HOST.level, at.getX() + 0.5, 63, at.getZ() + 5.5, new ItemStack(Items.COAL, 3));
        HOST.level.addFreshEntity(drop);
        assertTrue(tickUntil(drop::isRemoved, 160) > 0);
        // An age of at least 40 means the drop lay for at least 40 ticks before it was collected.
        assertTrue(drop.getAge() >= 40);
        assertEquals(3, box.getItem(0).getCount());
    }

    @Test
    void mach3DutyRules() {
        // OFF: no duty; fire on netherrack is left; two fires are answered at least 60 ticks apart
        BlockPos off = new BlockPos(600, 63, 30);
        // Config applied directly on the server entity as (mode, fast, sound); the fire 2 east of
        // this OFF arm must survive.
        arm(off).applyConfig(ServoArmBlockEntity.MODE_OFF, false, true);
        set(off.offset(2, 0, 0), Blocks.FIRE.defaultBlockState());
        // A second arm 30 blocks south of the OFF arm receives three fires, one of them on
        // netherrack.
        BlockPos at = new BlockPos(600, 63, 60);
        ServoArmBlockEntity be = arm(at);
        set(at.offset(-3, -1, 0), Blocks.NETHERRACK.defaultBlockState());
        set(at.offset(-3, 0, 0), Blocks.FIRE.defaultBlockState());
        set(at.offset(2, 0, 0), Blocks.FIRE.defaultBlockState());
        set(at.offset(0, 0, 4), Blocks.FIRE.defaultBlockState());
        // second is counted by a fresh tickUntil that starts after first, so second >= 60 means
        // the two answers came at least 60 ticks apart. For example, first = 5 and second = 62
        // passes.
        int first = tickUntil(() -> seq(be) == 1, 40);
        int second = tickUntil(() -> seq(be) == 2, 120);
        assertTrue(first > 0 && second >= 60, first + " / " + second);
        // The southern fire is eventually cleared as well.
        assertTrue(tickUntil(() -> HOST.level.getBlockState(at.offset(0, 0, 4)).isAir(), 40) > 0);
        HOST.tick(80);
        // After 80 more ticks the count stays at 2: only the east and south fires were answered,
        // and the netherrack fire and the OFF arm's fire remain.
        assertEquals(2, seq(be), "nothing more to answer");
        assertTrue(HOST.level.getBlockState(at.offset(-3, 0, 0)).is(Blocks.FIRE));
        assertTrue(HOST.level.getBlockState(off.offset(2, 0, 0)).is(Blocks.FIRE));

        // cleaning needs a station; the swing then turns toward the station (east = -90 on a north-facing arm)
        BlockPos c = new BlockPos(600, 63, 90);
        arm(c);
        HOST.moveTo(c.getX() + 0.5, 63, c.getZ() + 6.5, 0, 0);
        // One coal dropped 4 blocks north of the arm, on the side away from the player.
        ItemEntity drop = new ItemEntity(HOST.level, c.getX() + 0.5, 63, c.getZ() - 3.5, new ItemStack(Items.COAL));
        HOST.level.addFreshEntity(drop);
        // With no chest nearby, the drop lies for 80 ticks without being taken.
        HOST.tick(80);
        assertFalse(drop.isRemoved(), "no station: left alone");
        // A chest 2 blocks east now gives the arm a station.
        chest(c.offset(2, 0, 0));
        // min starts at 0 and keeps the lowest J_TURN value seen. The lambda always returns false,
        // so it samples for the full 30 ticks.
        float[] min = {0};
        assertTrue(tickUntil(drop::isRemoved, 60) > 0);
        tickUntil(() -> { min[0] = Math.min(min[0], client(c).renderJoint(ServoArmBlockEntity.J_TURN, 1)); return false; }, 30);
        // Below -45 means the turn joint swung more than halfway toward the east station's -90.
        assertTrue(min[0] < -45, "swung toward the east station: " + min[0]);
    }

    @Test
    void mach5ArmMotionAndDrawing() {
        BlockPos at = new BlockPos(-100, 63, 0);
        ServoArmBlockEntity be = arm(at);
        // The idle frame gives a vertex baseline and a two-line label of name and mode.
        HOST.tick(5);
        HOST.renderFrame(1);
        int idle = RenderLog.vertices(R);
        assertTrue(idle > 0);
        assertEquals(java.util.List.of("SERVO ARM", "IDLE"), RenderLog.texts(R));

        Container src = chest(at.north()), dst = chest(at.east());
        src.setItem(0, new ItemStack(Items.COAL, 20));
        // Config set directly: sort, fast, sound on.
        be.applyConfig(ServoArmBlockEntity.MODE_SORT, true, true);
        // The bounds start outside any yaw so the first sample sets both.
        float lo = 999, hi = -999;
        boolean carried = false;
        for (int i = 0; i < 120; i++) {
            HOST.tick(1);
            float t = client(at).renderJoint(ServoArmBlockEntity.J_TURN, 1);
            if (i >= 40) { lo = Math.min(lo, t); hi = Math.max(hi, t); }
            HOST.renderFrame(1);
            // carried latches true if any frame draws an entry whose name starts with item_entity.
            carried |= RenderLog.of(R).stream().anyMatch(e -> e.what().startsWith("item_entity"));
        }
        // turns to the source (north: 0) and to the destination (east: -90)
        assertEquals(0f, client(at).stationYaw(true), 1e-3);
        assertEquals(-90f, client(at).stationYaw(false), 1e-3);
        // hi > -10 and lo < -80 show that the turn joint actually came near both station yaws
        // during the sampled ticks.
        assertTrue(hi > -10 && lo < -80, lo + " .. " + hi);
        assertTrue(carried, "the carried item is drawn in the claw");
        assertTrue(RenderLog.texts(R).get(1).startsWith("SORTING  "));
    }

    @Test
    void mach5DrawingRules() {
        BlockPos at = new BlockPos(-200, 63, 0);
        ServoArmBlockEntity be = arm(at);
        HOST.tick(2);
        HOST.renderFrame(1);
        // Vertex count of the idle arm, used as the baseline for drawing the extinguisher.
        int idle = RenderLog.vertices(R);
        set(at.offset(3, 0, 0), Blocks.FIRE.defaultBlockState());
        // Fire 3 blocks east makes the client arm take up the extinguisher, which adds vertices to
        // the frame.
        assertTrue(tickUntil(() -> client(at).heldTool() == ServoArmBlockEntity.TOOL_EXT, 60) > 0);
        HOST.renderFrame(1);
        assertTrue(RenderLog.vertices(R) > idle, "extinguisher in the claw");
        be.applyConfig(ServoArmBlockEntity.MODE_OFF, false, true);
        HOST.tick(1);
        HOST.renderFrame(1);
        // The second label line shows the mode, here OFF.
        assertEquals("OFF", RenderLog.texts(R).get(1));
        // At 30 blocks away the body is still drawn but the label is dropped, since labels stop
        // beyond 24.
        HOST.moveTo(at.getX() + 30.5, 63, at.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        HOST.renderFrame(1);
        assertTrue(RenderLog.vertices(R) > 0 && RenderLog.texts(R).isEmpty(), "no label beyond 24");
        // At 50 blocks away nothing is drawn, since drawing stops beyond 48.
        HOST.moveTo(at.getX() + 50.5, 63, at.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        HOST.renderFrame(1);
        assertEquals(0, RenderLog.vertices(R), "culled beyond 48");
    }
}
