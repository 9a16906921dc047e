/*
 * Drives the sentry turret end to end through one shared host and world. Each test places a turret
 * at its own spot, feeds it through player use, spawns mobs and advances ticks. It then checks
 * action-bar text, saved NBT, mob health, sounds and render-log output. The helpers turret, use
 * and spawn carry every placement, use and spawn, so their positions and single ticks hold for all
 * cases.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

/** MACH-6..8: the sentry turret's magazine, targeting, plasma bolts and drawing, through the host. */
class MachSentryTest {
    /**
     * One host for every test in the class, with its run directory under target; world() starts
     * the single world they all share.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());
    /**
     * Render-log section under which the turret renderer's texts and vertex counts are read.
     */
    static final String R = "SentryTurretRenderer";

    @BeforeAll
    static void world() { HOST.startWorld("mach-sentry"); }

    /**
     * Stands the player 1.5 blocks west of the target, places the turret on top of the block below
     * it and reads back the server block entity; the tick after placing comes before the lookup
     * and cast.
     */
    static SentryTurretBlockEntity turret(BlockPos at) {
        HOST.moveTo(at.getX() - 1.5, 63, at.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.SENTRY_TURRET_ITEM), at.below(), Direction.UP);
        HOST.tick(1);
        return (SentryTurretBlockEntity) HOST.level.getBlockEntity(at);
    }
    /**
     * Returns the action-bar text after one use on the turret's top face, so each call both acts
     * and reports; whatever the turret leaves in hand stays there.
     */
    static String use(BlockPos at, ItemStack held) {
        HOST.hold(held);
        HOST.use(at, Direction.UP);
        HOST.tick(1);
        return HOST.clientPlayer.lastActionBar();
    }
    /**
     * Mobs go in at height 63, the same height as the turrets the tests place.
     */
    static <T extends net.minecraft.world.entity.Entity> T spawn(EntityType<T> type, double x, double z) {
        T e = type.create(HOST.level);
        e.moveTo(x, 63, z, 0, 0);
        HOST.level.addFreshEntity(e);
        return e;
    }

    @Test
    void mach6Magazine() {
        BlockPos at = new BlockPos(100, 63, 100);
        SentryTurretBlockEntity be = turret(at);
        assertEquals("TURRET  EMPTY — USE WITH ARROWS TO LOAD", use(at, ItemStack.EMPTY));
        // Each full stack adds 64, so the i-th load reports 64*i: 64, 128, 192 and finally 256 of
        // 256.
        for (int i = 1; i <= 4; i++) assertEquals("TURRET  LOADED +64  —  " + 64 * i + " / 256", use(at, new ItemStack(Items.ARROW, 64)));
        // A fifth stack on a full magazine is refused and all 64 arrows stay in hand.
        assertEquals("TURRET  MAGAZINE FULL — 256 / 256", use(at, new ItemStack(Items.ARROW, 64)));
        assertEquals(64, HOST.player.getMainHandItem().getCount());
        // The magazine is saved as a count plus the stored arrow item.
        var nbt = be.saveWithoutMetadata(HOST.level.registryAccess());
        assertEquals(256, nbt.getInt("MagCount"));
        assertEquals("minecraft:arrow", nbt.getCompound("Magazine").getString("id"));
        assertEquals("TURRET  256 ROUNDS  —  SNEAK+USE TO EJECT", use(at, ItemStack.EMPTY));
        // Sneak-use with a bare hand ejects: all 256 arrows return to the inventory and the count
        // drops to zero.
        HOST.sneak(true);
        assertEquals("TURRET  MAGAZINE EJECTED", use(at, ItemStack.EMPTY));
        HOST.sneak(false);
        assertEquals(256, HOST.player.getInventory().countItem(Items.ARROW));
        assertEquals(0, be.magazineCount());
        // Overwriting the block with stone removes the turret, and the 7 loaded tipped arrows drop
        // as exactly one item entity.
        use(at, new ItemStack(Items.TIPPED_ARROW, 7));
        HOST.level.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
        var drops = HOST.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1));
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItem().is(Items.TIPPED_ARROW) && drops.get(0).getItem().getCount() == 7, "magazine pops on removal");
    }

    @Test
    void mach6LoadingRules() {
        BlockPos at = new BlockPos(100, 63, 200);
        SentryTurretBlockEntity be = turret(at);
        // a non-arrow passes on to the plain use (the count), and stays in hand
        assertEquals("TURRET  EMPTY — USE WITH ARROWS TO LOAD", use(at, new ItemStack(Items.COAL, 3)));
        assertEquals(3, HOST.player.getMainHandItem().getCount());
        // another kind of arrow is refused; creative loads a copy
        use(at, new ItemStack(Items.TIPPED_ARROW, 5));
        // The empty turret took the tipped arrows first, so plain arrows count as another kind:
        // all 5 stay in hand and the magazine holds 5.
        use(at, new ItemStack(Items.ARROW, 5));
        assertEquals(5, HOST.player.getMainHandItem().getCount());
        assertEquals(5, be.magazineCount());
        HOST.player.setCreative(true);
        // In creative the matching tipped arrows raise the count from 5 to 10 while the held stack
        // is not spent.
        assertEquals("TURRET  LOADED +5  —  10 / 256", use(at, new ItemStack(Items.TIPPED_ARROW, 5)));
        HOST.player.setCreative(false);
        assertEquals(5, HOST.player.getMainHandItem().getCount());
    }

    @Test
    void mach7ShootsHostileInRange() {
        BlockPos at = new BlockPos(200, 63, 100);
        SentryTurretBlockEntity be = turret(at);
        // Only two rounds, so the magazine runs dry after two shots.
        use(at, new ItemStack(Items.ARROW, 2));
        // The creeper stands 12 blocks south of the turret's centre.
        Creeper c = spawn(EntityType.CREEPER, at.getX() + 0.5, at.getZ() + 12.5);
        int s0 = HOST.level.sounds.size();
        // Ticks until the first hit, at most 12, so the next check sees exactly one bolt.
        for (int i = 0; i < 12 && c.getHealth() == 20f; i++) HOST.tick(1);
        assertEquals(15f, c.getHealth(), "a bolt of 5");
        assertTrue(c.getDeltaMovement().z > 0.1, "pushed along the flight");
        // Twenty more ticks would allow two shots at one per 10 ticks, but one round remains, so
        // health ends at 10.
        HOST.tick(20);
        assertEquals(10f, c.getHealth(), "one bolt every 10 ticks, one round each: no shot once the magazine is dry");
        assertEquals(0, be.magazineCount());
        // The chosen target's entity id is both saved and synced to the client copy of the block
        // entity.
        assertEquals(c.getId(), be.saveWithoutMetadata(HOST.level.registryAccess()).getInt("Target"));
        assertEquals(c.getId(), ((SentryTurretBlockEntity) HOST.clientLevel.getBlockEntity(at)).targetEntityId());
        // a neighbouring chest feeds the turret
        HOST.level.setBlockAndUpdate(at.east(), Blocks.CHEST.defaultBlockState());
        ((ChestBlockEntity) HOST.level.getBlockEntity(at.east())).setItem(4, new ItemStack(Items.ARROW, 1));
        // The turret draws the chest's single arrow from slot 4 and fires it, leaving the creeper
        // at 5.
        HOST.tick(20);
        assertEquals(5f, c.getHealth());
        assertTrue(((ChestBlockEntity) HOST.level.getBlockEntity(at.east())).getItem(4).isEmpty());
        // Three shots in all, matched by three beacon power-select sounds since the count taken
        // before the first tick.
        assertEquals(3, HOST.level.sounds.subList(s0, HOST.level.sounds.size()).stream()
                .filter(s -> s.sound() == SoundEvents.BEACON_POWER_SELECT).count());
    }

    @Test
    void mach7TargetingRules() {
        BlockPos at = new BlockPos(200, 63, 200);
        SentryTurretBlockEntity be = turret(at);
        use(at, new ItemStack(Items.ARROW, 64));
        // a non-foe is neither a target nor hit by a bolt passing it toward a foe
        ArmorStand stand = spawn(EntityType.ARMOR_STAND, at.getX() + 0.5, at.getZ() + 4.5);
        HOST.tick(12);
        assertEquals(0, be.targetEntityId());
        // At 9 blocks south the creeper sits past the stand at 4, so the bolt's path crosses the
        // stand's spot.
        Creeper c = spawn(EntityType.CREEPER, at.getX() + 0.5, at.getZ() + 9.5);
        HOST.tick(12);
        assertTrue(c.getHealth() < 20f);
        assertEquals(20f, stand.getHealth());
        c.discard();
        stand.discard();
        // out of range (> 16) or behind a wall: no shot
        Creeper far = spawn(EntityType.CREEPER, at.getX() - 16.5, at.getZ() + 0.5);
        Creeper hid = spawn(EntityType.CREEPER, at.getX() + 0.5, at.getZ() - 5.5);
        // Two stacked stones two blocks north wall off the creeper 6 blocks north.
        HOST.level.setBlockAndUpdate(at.north().north(), Blocks.STONE.defaultBlockState());
        HOST.level.setBlockAndUpdate(at.north().north().above(), Blocks.STONE.defaultBlockState());
        HOST.tick(30);
        assertEquals(20f, far.getHealth());
        assertEquals(20f, hid.getHealth());
        assertEquals(0, be.targetEntityId());
        // a bolt that hits nothing is gone after 40 ticks of flight
        PlasmaBoltEntity bolt = new PlasmaBoltEntity(HOST.level, at.getX() + 0.5, 80, at.getZ() + 0.5);
        // Fired straight up from height 80 with nothing to hit, it survives 40 ticks and is
        // removed on the 41st.
        bolt.shoot(0, 1, 0, 0.5f, 0);
        HOST.level.addFreshEntity(bolt);
        HOST.tick(40);
        assertTrue(!bolt.isRemoved());
        HOST.tick(1);
        assertTrue(bolt.isRemoved());
    }

    @Test
    void mach8SentryAndBoltRendering() {
        BlockPos at = new BlockPos(300, 63, 100);
        // The client copy of the block entity, whose eased yaw the renderer reads.
        SentryTurretBlockEntity cbe = (SentryTurretBlockEntity) HOST.clientLevel.getBlockEntity(turret(at).getBlockPos());
        HOST.renderFrame(1);
        assertEquals(List.of("SENTRY", "STANDBY"), RenderLog.texts(R));
        // Vertex count of the idle turret, the baseline for the tracking frame.
        int model = RenderLog.vertices(R);
        Creeper c = spawn(EntityType.CREEPER, at.getX() + 10.5, at.getZ() + 0.5);
        float yaw = cbe.renderYaw(1);
        HOST.tick(2);
        // Two ticks at 9 degrees each allow at most 18 degrees of turn, wrapped so crossing ±180
        // is not read as a full circle.
        assertTrue(Math.abs(net.minecraft.util.Mth.wrapDegrees(cbe.renderYaw(1) - yaw)) <= 2 * 9 + 1e-3, "eases at most 9° a tick");
        HOST.tick(20);
        // With the creeper 10 blocks east, the yaw settles within a degree of -90 after 20 more
        // ticks.
        assertEquals(-90f, cbe.renderYaw(1), 1f);
        HOST.renderFrame(1);
        assertEquals(List.of("SENTRY", "TRACKING"), RenderLog.texts(R));
        assertTrue(RenderLog.vertices(R) > model, "laser and floor ring");
        c.discard();
        PlasmaBoltEntity bolt = new PlasmaBoltEntity(HOST.level, at.getX() + 0.5, 75, at.getZ() + 0.5);
        // A slow eastward bolt at height 75, ticked once so it exists on the client before the
        // frame.
        bolt.shoot(1, 0, 0, 0.2f, 0);
        HOST.level.addFreshEntity(bolt);
        HOST.tick(1);
        HOST.renderFrame(1);
        assertEquals("lightning", RenderLog.of("entity vectoritems:plasma_bolt").get(0).what());
        // Moving 50 blocks east puts the player past 48 blocks, so the turret draws no vertices.
        HOST.moveTo(at.getX() + 50.5, 63, at.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        HOST.renderFrame(1);
        assertEquals(0, RenderLog.vertices(R), "culled beyond 48");
    }
}
