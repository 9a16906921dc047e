/*
 * Runs an automatic arrow-fed turret. On the server, serverTick periodically picks the nearest
 * hostile mob within a 16-block sphere that it can see. It then fires a plasma bolt at that mob
 * every FIRE_INTERVAL ticks, taking one arrow from the internal magazine or, failing that, from an
 * adjacent container. Target id, ammo total and a short firing pulse are saved to NBT and pushed
 * to clients through sync, whose update tag is the full save data. On the client, clientTick turns
 * the head toward that target, or sweeps it around the block's facing, at a capped rate per tick,
 * and renderYaw and renderPitch interpolate between ticks.
 */
package technologies.next.items;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class SentryTurretBlockEntity extends BlockEntity {
    /**
     * Reach in blocks; acquire's search box uses it around the block, and inRange compares it with
     * the distance from the muzzle to the target's feet position.
     */
    public static final double RANGE = 16.0;
    /**
     * Muzzle height above the block's floor; MUZZLE_OUT is how far along the aim direction a bolt
     * spawns from the muzzle centre.
     */
    public static final double MUZZLE_Y = 0.78;
    public static final double MUZZLE_OUT = 0.34;
    /**
     * Most rounds the internal magazine holds; load caps at it and loadAdditional clamps the
     * restored count to it.
     */
    public static final int MAG_CAP = 256;
    /**
     * Ticks between shots; ACQUIRE_INTERVAL is the ticks between target rescans and ammo recounts.
     */
    private static final int FIRE_INTERVAL = 10;
    private static final int ACQUIRE_INTERVAL = 10;
    /**
     * Only this many of the nearest candidates get line-of-sight ray casts per scan, which bounds
     * the cost when many mobs are in range.
     */
    private static final int LOS_BUDGET = 8;
    /**
     * Largest yaw and pitch change, in degrees, that approach allows per client tick.
     */
    private static final float TURN_YAW = 9.0f;
    private static final float TURN_PITCH = 7.0f;
    private static final double PULSE_DAMAGE = 5.0;
    /**
     * Ticks the firing pulse lasts after each shot; pulsing and pulseLeft expose it.
     */
    public static final int PULSE_TICKS = 4;

    /**
     * Radians-to-degrees factor applied to atan2 results in clientTick.
     */
    private static final float DEG = 57.29578f;

    /**
     * Entity id of the current target, 0 meaning none; set on the server and read on the client
     * after sync.
     */
    private int targetId;
    /**
     * Rounds last counted in the magazine plus adjacent containers; used for display and syncing,
     * while firing recounts through findAmmo.
     */
    private int ammo;
    private int pulse;
    private ItemStack magazine = ItemStack.EMPTY;
    /**
     * Countdowns in ticks: cooldown gates firing and acquire gates rescans. Both start at zero, so
     * a fresh turret scans on its first tick.
     */
    private int cooldown;
    private int acquire;

    /**
     * Client-only aim state. The prev values hold the previous tick's angles for interpolation,
     * and aimInit makes the first client tick snap to the goal instead of turning from zero.
     */
    private float yaw;
    private float prevYaw;
    private float pitch;
    private float prevPitch;
    private boolean aimInit;

    public SentryTurretBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.SENTRY_TURRET_BE, pos, state);
    }

    public static void serverTick(Level world, BlockPos pos, BlockState state, SentryTurretBlockEntity be) {
        final int wasTarget = be.targetId;
        final int wasAmmo = be.ammo;

        // Every ACQUIRE_INTERVAL ticks a rescan replaces the target outright, with the nearest
        // visible foe winning, and the ammo total is refreshed.
        if (--be.acquire <= 0) {
            be.acquire = ACQUIRE_INTERVAL;
            LivingEntity tgt = acquire(world, pos);
            be.targetId = tgt == null ? 0 : tgt.getId();

            be.ammo = countAmmo(world, pos, be);
        }
        if (be.cooldown > 0) be.cooldown--;

        // The target is revalidated on each firing attempt because it may have died, left range or
        // moved behind a block since the last scan. Any failure drops it until the next scan.
        if (be.targetId != 0 && be.cooldown <= 0) {
            Entity e = world.getEntity(be.targetId);
            Vec3 muzzle = muzzle(pos);
            if (e instanceof LivingEntity le && isFoe(le) && inRange(muzzle, le)
                    && lineOfSight(world, pos, spawnPoint(pos, muzzle, aimPoint(le)), aimPoint(le))) {
                // Rounds come from the magazine first, then from the first arrow slot found in a
                // neighbouring container. If neither exists, the target is kept and cooldown stays
                // at zero, so the check repeats next tick.
                Feed feed = findAmmo(world, pos, be);
                if (feed.loaded()) {
                    fire(world, pos, muzzle, le);
                    if (feed.mag != null) feed.mag.magazine.shrink(1);
                    else feed.inv.removeItem(feed.slot, 1);
                    // total counted the round just used, so one is subtracted instead of
                    // recounting.
                    be.ammo = feed.total - 1;
                    be.pulse = PULSE_TICKS;
                    be.cooldown = FIRE_INTERVAL;
                }
            } else {
                be.targetId = 0;
            }
        }

        // pulse equals PULSE_TICKS only on the tick a shot was fired, because it is decremented
        // just below before the tick ends. That marks the shot for a sync so clients see it.
        final boolean fired = be.pulse == PULSE_TICKS;
        if (be.pulse > 0) be.pulse--;

        // Syncing only on change keeps block updates off most ticks.
        if (be.targetId != wasTarget || be.ammo != wasAmmo || fired) be.sync();
    }

    private static LivingEntity acquire(Level world, BlockPos pos) {
        Vec3 muzzle = muzzle(pos);
        // The cube around the block is a coarse prefilter; inRange then trims it to a sphere
        // around the muzzle.
        AABB box = new AABB(pos).inflate(RANGE);
        List<LivingEntity> foes = new ArrayList<>();
        for (Entity e : world.getEntities(null, box, Entity::isAlive)) {
            if (e instanceof LivingEntity le && isFoe(le) && inRange(muzzle, le)) foes.add(le);
        }
        // Sorting nearest first makes the first visible candidate the closest one that can be hit.
        foes.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(muzzle)));
        int checked = 0;
        for (LivingEntity le : foes) {
            if (checked++ >= LOS_BUDGET) break;
            Vec3 aim = aimPoint(le);
            if (lineOfSight(world, pos, spawnPoint(pos, muzzle, aim), aim)) return le;
        }
        return null;
    }

    /**
     * Players, villagers, iron golems and tamed animals are never foes, even if they also
     * implement Enemy; apart from those, only Enemy mobs qualify.
     */
    public static boolean isFoe(LivingEntity e) {
        if (!e.isAlive() || e.isDeadOrDying()) return false;
        if (e instanceof Player) return false;
        if (e instanceof AbstractVillager || e instanceof IronGolem) return false;
        if (e instanceof TamableAnimal t && t.isTame()) return false;
        return e instanceof Enemy;
    }

    private static boolean inRange(Vec3 muzzle, LivingEntity e) {
        // Squared distances avoid a square root; 16 blocks compares against 256.
        return e.position().distanceToSqr(muzzle) <= RANGE * RANGE;
    }

    private static Vec3 aimPoint(LivingEntity e) {
        return e.getBoundingBox().getCenter();
    }

    public boolean pulsing() {
        return pulse > 0;
    }

    public int pulseLeft() {
        return pulse;
    }

    public int targetId() {
        return targetId;
    }

    /**
     * Start point for a bolt: MUZZLE_OUT along the unit vector from muzzle to aim, with y never
     * below muzzle height. For a target straight below, dy is negative and the max keeps y at
     * pos.y+0.78; for a target 4 blocks east at muzzle height, x becomes muzzle.x+0.34. A
     * zero-length direction returns the muzzle itself. fire repeats this computation, so the two
     * must stay in step.
     */
    public static Vec3 spawnPoint(BlockPos pos, Vec3 muzzle, Vec3 aim) {
        double dx = aim.x - muzzle.x, dy = aim.y - muzzle.y, dz = aim.z - muzzle.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6) return muzzle;
        return new Vec3(
                muzzle.x + dx / len * MUZZLE_OUT,
                Math.max(pos.getY() + MUZZLE_Y, muzzle.y + dy / len * MUZZLE_OUT),
                muzzle.z + dz / len * MUZZLE_OUT);
    }

    public static Vec3 muzzle(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + MUZZLE_Y, pos.getZ() + 0.5);
    }

    /**
     * Ray casts against block collision shapes, ignoring fluids. A hit on the turret's own block
     * restarts the cast 0.02 past the hit point, up to four casts; any other block blocks the
     * view. If stepping past a self hit no longer gets closer to the target, the target counts as
     * visible; four self hits in a row count as blocked.
     */
    private static boolean lineOfSight(Level world, BlockPos self, Vec3 from, Vec3 to) {
        Vec3 p = from;
        for (int step = 0; step < 4; step++) {
            BlockHitResult hit = world.clip(new ClipContext(p, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.MISS) return true;
            if (!hit.getBlockPos().equals(self)) return false;
            Vec3 d = to.subtract(p).normalize();
            Vec3 next = hit.getLocation().add(d.scale(0.02));
            if (next.distanceToSqr(to) >= p.distanceToSqr(to)) return true;
            p = next;
        }
        return false;
    }

    /**
     * Result of one ammo search: mag is set when the turret's magazine holds rounds, inv and slot
     * point at the first arrow stack found next door, and total sums every round seen.
     */
    private static final class Feed {
        private SentryTurretBlockEntity mag;
        private Container inv;
        private int slot = -1;
        private int total;

        private boolean loaded() {
            return mag != null || inv != null;
        }
    }

    private static Feed findAmmo(Level world, BlockPos pos, SentryTurretBlockEntity be) {
        Feed f = new Feed();
        // When the magazine holds rounds, serverTick draws from it before any container.
        if (be != null && isRound(be.magazine)) {
            f.mag = be;
            f.total += be.magazine.getCount();
        }
        // All six neighbours are scanned even after a slot is found, because total must include
        // every stack.
        for (Direction d : Direction.values()) {
            Container inv = inventoryAt(world, pos.relative(d));
            if (inv == null) continue;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                if (!isRound(st)) continue;
                f.total += st.getCount();
                if (f.inv == null) {
                    f.inv = inv;
                    f.slot = i;
                }
            }
        }
        return f;
    }

    private static int countAmmo(Level world, BlockPos pos, SentryTurretBlockEntity be) {
        return findAmmo(world, pos, be).total;
    }

    private static Container inventoryAt(Level world, BlockPos p) {
        BlockState st = world.getBlockState(p);
        // Chests go through ChestBlock.getContainer so a double chest is read as one combined
        // inventory; other blocks count only if their block entity is a Container.
        if (st.getBlock() instanceof ChestBlock cb) {
            return ChestBlock.getContainer(cb, st, world, p, true);
        }
        return world.getBlockEntity(p) instanceof Container inv ? inv : null;
    }

    private static boolean isRound(ItemStack st) {
        // Only plain and tipped arrows count as rounds.
        return st.is(Items.ARROW) || st.is(Items.TIPPED_ARROW);
    }

    private static void fire(Level world, BlockPos pos, Vec3 muzzle, LivingEntity tgt) {
        Vec3 aim = aimPoint(tgt);
        double dx = aim.x - muzzle.x, dy = aim.y - muzzle.y, dz = aim.z - muzzle.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6) return;
        double ux = dx / len, uy = dy / len, uz = dz / len;

        double sx = muzzle.x + ux * MUZZLE_OUT;
        double sy = Math.max(pos.getY() + MUZZLE_Y, muzzle.y + uy * MUZZLE_OUT);
        double sz = muzzle.z + uz * MUZZLE_OUT;

        PlasmaBoltEntity bolt = new PlasmaBoltEntity(world, sx, sy, sz);
        // Speed 8 with zero inaccuracy sends the bolt exactly along the unit aim vector; a null
        // player in playSound lets every nearby player hear it.
        bolt.shoot(ux, uy, uz, 8.0f, 0.0f);
        bolt.setBaseDamage(PULSE_DAMAGE);
        world.addFreshEntity(bolt);
        world.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.55f, 1.85f);
    }

    /**
     * Runs each client tick: saves the previous angles, computes a goal, then turns toward it by
     * at most TURN_YAW and TURN_PITCH degrees.
     */
    public static void clientTick(Level world, BlockPos pos, BlockState state, SentryTurretBlockEntity be) {
        be.prevYaw = be.yaw;
        be.prevPitch = be.pitch;
        Entity t = be.targetId == 0 ? null : world.getEntity(be.targetId);
        float goalYaw, goalPitch;
        if (t != null && t.isAlive()) {
            Vec3 mz = muzzle(pos);
            Vec3 aim = t.getBoundingBox().getCenter();
            double dx = aim.x - mz.x, dy = aim.y - mz.y, dz = aim.z - mz.z;
            // Subtracting 90 from atan2(dz, dx) converts to the game's yaw convention, where 0
            // faces south; pitch is negated because negative pitch looks up.
            goalYaw = (float) (Mth.atan2(dz, dx) * DEG) - 90.0f;
            goalPitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * DEG);
        } else {
            float base = state.getValue(SentryTurretBlock.FACING).toYRot();
            // Idle sweep of up to 46 degrees either side of the facing, repeating about every 314
            // ticks; phase offsets the sine per position so neighbouring turrets do not sweep in
            // unison.
            goalYaw = base + Mth.sin(world.getGameTime() * 0.02f + phase(pos) * 6.283f) * 46.0f;
            goalPitch = 0.0f;
        }
        if (!be.aimInit) {
            be.aimInit = true;
            be.yaw = goalYaw;
            be.prevYaw = goalYaw;
            be.pitch = goalPitch;
            be.prevPitch = goalPitch;
            return;
        }
        be.yaw = approach(be.yaw, goalYaw, TURN_YAW);
        be.pitch = approach(be.pitch, goalPitch, TURN_PITCH);
    }

    /**
     * Steps cur toward goal along the shorter way round. With cur 170 and goal -170,
     * wrapDegrees(-340) is 20, clamped to 9 with max 9, giving 179 instead of a 340-degree swing
     * the long way.
     */
    private static float approach(float cur, float goal, float max) {
        float d = Mth.wrapDegrees(goal - cur);
        d = Mth.clamp(d, -max, max);
        return Mth.wrapDegrees(cur + d);
    }

    /**
     * Hashes the block coordinates and keeps the low 8 bits, giving a fixed value from 0 to
     * 255/256 for each position.
     */
    public static float phase(BlockPos p) {
        int h = p.getX() * 73856093 ^ p.getY() * 19349663 ^ p.getZ() * 83492791;
        return (h & 0xFF) / 256.0f;
    }

    /**
     * Interpolates from the previous tick's yaw by tickDelta in 0..1, wrapping the difference so a
     * step from 179 to -179 is drawn as 2 degrees, not 358.
     */
    public float renderYaw(float tickDelta) {
        return prevYaw + Mth.wrapDegrees(yaw - prevYaw) * tickDelta;
    }

    public float renderPitch(float tickDelta) {
        return prevPitch + Mth.wrapDegrees(pitch - prevPitch) * tickDelta;
    }

    public int ammoCount() {
        return ammo;
    }

    public int targetEntityId() {
        return targetId;
    }

    /**
     * setChanged marks the block entity for saving; on the server, sendBlockUpdated makes the game
     * send getUpdatePacket, whose tag is the full save data, to clients.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public int magazineCount() {
        return isRound(magazine) ? magazine.getCount() : 0;
    }

    /**
     * Moves up to the magazine's free room from held into the magazine and returns the count
     * moved. It returns 0 if held is not an arrow, differs from the loaded kind in item or
     * components, or the magazine is full. With 250 loaded and 16 held, room is 6, so 6 move and
     * 10 stay in hand.
     */
    public int load(ItemStack held) {
        if (!isRound(held)) return 0;
        if (isRound(magazine) && !ItemStack.isSameItemSameComponents(magazine, held)) return 0;
        int room = MAG_CAP - magazineCount();
        int n = Math.min(room, held.getCount());
        if (n <= 0) return 0;
        if (isRound(magazine)) magazine.grow(n);
        else magazine = held.copyWithCount(n);
        held.shrink(n);
        // ammo must include adjacent containers too, so it is recounted whenever the turret is in
        // a level.
        ammo = level == null ? magazineCount() : countAmmo(level, worldPosition, this);
        sync();
        return n;
    }

    /**
     * Hands back the whole magazine stack and leaves it empty; ammo drops to what neighbouring
     * containers still hold.
     */
    public ItemStack unload() {
        ItemStack out = magazine;
        magazine = ItemStack.EMPTY;
        ammo = level == null ? 0 : countAmmo(level, worldPosition, this);
        sync();
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        nbt.putInt("Cooldown", cooldown);
        nbt.putInt("Ammo", ammo);
        nbt.putInt("Target", targetId);
        nbt.putInt("Pulse", pulse);
        if (!magazine.isEmpty()) {
            // The item is saved with count 1, and the real count is stored separately as MagCount.
            nbt.put("Magazine", magazine.copyWithCount(1).save(lookup));
            nbt.putInt("MagCount", magazine.getCount());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        if (nbt.contains("Cooldown")) cooldown = nbt.getInt("Cooldown");
        if (nbt.contains("Ammo")) ammo = nbt.getInt("Ammo");
        if (nbt.contains("Target")) targetId = nbt.getInt("Target");
        if (nbt.contains("Pulse")) pulse = nbt.getInt("Pulse");
        else if (nbt.contains("Beam")) pulse = nbt.getInt("Beam");
        magazine = nbt.contains("Magazine")
                ? ItemStack.parse(lookup, nbt.getCompound("Magazine")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // The restored count is clamped to 1..MAG_CAP; without MagCount the parsed count of 1
        // stays.
        if (!magazine.isEmpty() && nbt.contains("MagCount")) {
            magazine.setCount(Math.max(1, Math.min(MAG_CAP, nbt.getInt("MagCount"))));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
