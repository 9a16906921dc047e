package technologies.next.items;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Block entity of the servo arm. The server runs the work: sorting items from
 * the first inventory found nearby into the second, putting out fires, and
 * filing dropped items into nearby storage; it syncs its state to clients.
 * The client computes a pose target each tick and eases the joints toward it.
 *
 * <p>{@link #MODE_IDLE} sways, gazes at nearby players and does small idle
 * acts; {@link #MODE_SORT} moves items between stations; {@link #MODE_GREET}
 * waves at players who come near; {@link #MODE_OFF} slumps and does nothing.</p>
 */
public class ServoArmBlockEntity extends BlockEntity {
    public static final int MODE_IDLE = 0;
    public static final int MODE_SORT = 1;
    public static final int MODE_GREET = 2;
    public static final int MODE_OFF = 3;
    private static final int MODES = 4;

    public static final int STATIONS_REQUIRED = 2;

    private static final int SCAN_INTERVAL = 20;
    private static final int SWEEP_NORMAL = 80;
    private static final int SWEEP_FAST = 40;
    /** Sweep fraction at which the claw lets go. */
    private static final float RELEASE_AT = 0.7f;

    private static final float TAU = (float) (Math.PI * 2);
    private static final float DEG = 180f / (float) Math.PI;

    // -- greeter ----------------------------------------------------------
    private static final double GREET_RANGE = 4.0;
    private static final int GREET_TICKS = 44;
    private static final int GREET_COOLDOWN = 120;

    // -- joint sway (the resting mill) -------------------------------------
    private static final float SWAY_LOWER = 2.0f;
    private static final float SWAY_UPPER = 1.3f;
    private static final float SWAY_WRIST = 2.2f;
    private static final float SWAY_TURN = 2.6f;
    private static final int SWAY_P_ARM = 97;
    private static final int SWAY_P_WRIST = 61;
    private static final int SWAY_P_TURN = 143;

    // -- gaze tracking -----------------------------------------------------
    private static final double GAZE_RANGE = 6.0;
    /** Player search ranges of the camera in track and sweep mode. */
    private static final double CAM_TRACK_RANGE = 48.0;
    private static final double CAM_SWEEP_RANGE = 24.0;
    private static final float GAZE_YAW_LIMIT = 140f;
    private static final float GAZE_LIFT_MIN = -30f;
    private static final float GAZE_LIFT_MAX = 6f;
    /** Height above the base, in blocks, that gaze pitch is measured from. */
    private static final float HEAD_Y = 1f;
    /** Sum of the rest angles per rig variant, used to level the wrist. */
    private static final float[] REST_SUM = {54f, 62f};

    // -- idle chores ---------------------------------------------------------
    /** Now and then the idle arm dips toward an adjacent work station. */
    private static final int CHORE_PERIOD = 300;
    private static final int CHORE_TICKS = 70;
    private static final int CHORE_SCAN = 40;

    /* ---- duty: tool actions, polled on their own clock -------------------- */
    public static final int TASK_NONE = 0;
    public static final int TASK_FIRE = 1;
    public static final int TASK_CLEAN = 2;

    private static final int DUTY_INTERVAL = 20;

    private static final int FIRE_R = 6;
    private static final int FIRE_UP = 4;
    private static final int FIRE_DOWN = 3;
    /** Fire blocks counted per scan before it stops looking. */
    private static final int FIRE_MAX = 8;
    /** Ticks between fire duties. */
    private static final int FIRE_COOL = 60;
    /** Length of the fire task pose, in ticks. */
    private static final int FIRE_POSE = 40;

    /** Spray pose: lower and upper angles, wrist limits and the pump kick. */
    private static final float SPRAY_LOWER = 18f;
    private static final float SPRAY_UPPER = -4f;
    private static final float SPRAY_WRIST_MIN = -45f;
    private static final float SPRAY_WRIST_MAX = 60f;
    private static final float SPRAY_KICK = 2.5f;
    private static final int SPRAY_KICK_P = 7;

    private static final double CLEAN_RANGE = 8.0;
    private static final int CLEAN_POSE = 30;
    /** Minimum age of a dropped item before the arm tidies it away. */
    private static final int ITEM_GRACE = 40;
    /** Pick pose for floor cleaning: lower, upper, wrist. */
    private static final float[] POSE_PICK = {14f, 40f, 26f};

    /** Joint indices. */
    public static final int J_TURN = 0;
    public static final int J_LOWER = 1;
    public static final int J_UPPER = 2;
    public static final int J_WRIST = 3;
    public static final int J_CLAW = 4;
    public static final int J_COUNT = 5;
    /** Per-joint approach speed, deg/tick. */
    private static final float[] SPEED = {7f, 5f, 6f, 16f, 6f};

    // -- pose targets ------------------------------------------------------
    private static final float[] POSE_HUNCH = {-20f, 70f, 6f};
    private static final float[] POSE_SLUMP = {-24f, 80f, 50f};
    /** Reach pose: reaching out toward a station. */
    private static final float[] POSE_REACH = {6f, 26f, 18f};
    /** Carry pose between stations. */
    private static final float[] POSE_CARRY = {-6f, 4f, -2f};

    private static final float[] POSE_RAISE = {30f, -40f, 0f};

    // -- state -------------------------------------------------------------
    private int mode = MODE_IDLE;
    private boolean working;
    private int phase;
    private boolean fast;
    private boolean soundOn = true;
    private int srcDir = -1;
    private int dstDir = -1;
    private int taskKind = TASK_NONE;
    private int taskPacked;
    private int taskSeq;
    private int scan;
    private int stations;
    private int duty;
    private int taskTicks;
    private int fireCool;
    private boolean pendingSync;
    private final float[] joint = new float[J_COUNT];
    private final float[] prevJoint = new float[J_COUNT];
    private boolean poseInit;
    private int greetTimer;
    private int greetCool;
    private boolean wasNear;
    private int choreDir = -1;
    private int choreScan;
    /** Client-side task pose clock, restarted when a new task arrives. */
    private int taskTimer;
    private boolean seqSeen;

    // -- sort state --------------------------------------------------------
    /** Search radius around the base for inventories. */
    private static final int SORT_R = 4;
    private int carryId;

    // -- fidgets ---------------------------------------------------------
    /** Period of the idle grip fidget, in ticks. */
    private static final int FIDGET_P = 307;
    /** Fraction of the fidget period the grip gesture runs. */
    private static final float FIDGET_DUTY = 0.18f;
    /** Open/close gestures per fidget. */
    private static final int FIDGET_BEATS = 2;
    /** Peak claw swing of the fidget, degrees. */
    private static final float FIDGET_OPEN = 9f;
    /** Ticks the fidget gesture lasts. */
    private static final int FIDGET_TICKS = (int) Math.ceil(FIDGET_P * (double) FIDGET_DUTY);
    /** Resting clench: period, length, beats and claw depth. */
    private static final int CLENCH_P = 283;
    private static final int CLENCH_TICKS = 34;
    private static final int CLENCH_BEATS = 2;
    private static final float CLENCH_CLOSE = 21f;

    public ServoArmBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.SERVO_ARM_BE, pos, state);
        // Stagger the duty clock per block.
        this.duty = 1 + (int)(SentryTurretBlockEntity.phase(pos) * DUTY_INTERVAL);
    }

    // =====================================================================
    //  server: duties and sorting
    // =====================================================================

    public static void serverTick(Level world, BlockPos pos, BlockState state, ServoArmBlockEntity be) {
        boolean wasWorking = be.working;
        int wasPhase = be.phase;
        boolean stationsChanged = false;

        // Count down the running task; a fire task douses partway through.
        int taskWas = be.taskTicks;
        if (be.taskTicks > 0) {
            be.taskTicks--;
            // taskTicks starts at FIRE_POSE (40) and counts down, so the douse lands 28 ticks into
            // the task, when 12 remain. The client's spray runs while its own timer is between 26
            // and 5.
            if (be.taskKind == TASK_FIRE && be.taskTicks == FIRE_LAND) {
                be.douse(world, pos);
            }
        }
        if (be.fireCool > 0) be.fireCool--;

        // Stations and working are refreshed every SCAN_INTERVAL ticks. cycleMode and applyConfig
        // set scan to 0 so the next tick rescans.
        if (--be.scan <= 0) {
            be.scan = SCAN_INTERVAL;
            stationsChanged = be.scanStations(world, pos);
            be.working = be.mode == MODE_SORT && be.stations >= STATIONS_REQUIRED;
        }

        // ---- duties: the arm's other jobs, polled on their own clock ------
        // Fire before cleaning. The camera variant never douses.
        if (--be.duty <= 0) {
            be.duty = DUTY_INTERVAL;
            // In MODE_OFF, or while a task pose runs, no duty starts. A fire poll that finds
            // nothing, or one skipped for fireCool, falls through to cleaning in the same poll.
            if (be.mode != MODE_OFF && be.taskTicks <= 0) {
                boolean douses = be.variant() != ServoArmBlock.V_U;
                if (douses && be.fireCool <= 0 && be.fireDuty(world, pos)) {
                    be.fireCool = FIRE_COOL;
                } else {
                    be.cleanDuty(world, pos);
                }
            }
        }
        // A duty just started: hydraulic cue.
        if (be.taskTicks > taskWas && be.soundOn) {
            ServoArmIdle.play(world, pos, ServoArmIdle.sfxHydraulic(), be.sfxKind());
        }

        if (be.working && be.taskTicks <= 0) {
            // The transfer below fires at sweep * 7 / 10, which must match RELEASE_AT in sortPose:
            // tick 56 of 80, or 28 of 40 in fast mode. Sorting waits while any task pose runs.
            int sweep = be.sweepTicks();
            // A claw cue once per cycle.
            if (be.soundOn && (world.getGameTime() + be.phaseTicks(sweep)) % sweep == sweep / 10L) {
                ServoArmIdle.play(world, pos, ServoArmIdle.sfxClaw(), be.sfxKind());
            }
            // One item per sweep, moved as the claw lets go.
            if ((world.getGameTime() + be.phaseTicks(sweep)) % sweep == sweep * 7L / 10L
                    && be.transferOne(world, pos)) {
                be.phase++;
                if (be.soundOn) world.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.18f, 0.6f);
            }
        }

        // Idle audio cues (only in idle mode without a task).
        be.idleSfx(world, pos);

        // Push a block update when anything the client shows has changed.
        if (be.working != wasWorking || be.phase != wasPhase || stationsChanged || be.pendingSync) {
            // pendingSync covers changes the comparisons above cannot see, such as a new task or a
            // new carried item.
            be.pendingSync = false;
            be.sync();
        }
    }

    /** The voice of a cue: 1 for a camera, 0 for the arm. */
    private int sfxKind() {
        return isCamera() ? 1 : 0;
    }

    /** Plays the idle animation's audio cue. A camera only plays it while
     *  sweeping with no player close by. */
    private void idleSfx(Level world, BlockPos pos) {
        if (!soundOn || mode != MODE_IDLE || taskTicks > 0) return;
        boolean cam = isCamera();
        if (cam && camMode != CAM_SWEEP) return;
        if (cam && world.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                GAZE_RANGE, false) != null) return;
        long slice = ServoArmIdle.slice(pos, world.getGameTime(), cam ? 1 : 0);
        ServoArmIdle.playBeat(world, pos, slice, sfxKind());
    }

    /** Looks for unwanted fire nearby, answers burning or primed entities on
     *  the spot, and aims a fire task at the nearest hit. True if a task was
     *  started. */
    private boolean fireDuty(Level world, BlockPos pos) {
        int hits = 0, bx = 0, by = 0, bz = 0, bestD2 = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan stops after FIRE_MAX fire blocks. The chosen target is therefore the nearest of
        // those found first in loop order (bottom layer first), not always the nearest fire in
        // range. The sphere of radius FIRE_R is cut to FIRE_DOWN below and FIRE_UP above the base.
        scan:
        for (int dy = -FIRE_DOWN; dy <= FIRE_UP; dy++) for (int dx = -FIRE_R; dx <= FIRE_R; dx++)
            for (int dz = -FIRE_R; dz <= FIRE_R; dz++) {
                int d2 = dx * dx + dy * dy + dz * dz;
                if (d2 > FIRE_R * FIRE_R) continue;
                m.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                if (!(world.getBlockState(m).getBlock() instanceof BaseFireBlock)) continue;
                BlockPos target = m.immutable();
                if (keptFire(world, target)) continue;
                if (d2 < bestD2) { bestD2 = d2; bx = dx; by = dy; bz = dz; }
                if (++hits >= FIRE_MAX) break scan;
            }
        // Entities too: burning ones, primed TNT and ignited creepers.
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        // The entity box is a cube of half-width FIRE_R, so it reaches corners the block sphere
        // does not. Each matching entity is answered at once by hose(); the task only drives the
        // pose and the later douse.
        for (Entity e : world.getEntities(null, new AABB(pos).inflate(FIRE_R),
                ServoArmBlockEntity::needsHose)) {
            if (!hose(world, e)) continue;
            hits++;
            double d = e.distanceToSqr(cx, cy, cz);
            if (d < bestD2) {
                // Rounded up so an entity competes with block hits on an integer squared distance.
                // Its offset is measured from the block centre and rounded to whole blocks.
                bestD2 = (int) Math.ceil(d);
                bx = (int) Math.round(e.getX() - cx);
                by = (int) Math.round(e.getY() - cy);
                bz = (int) Math.round(e.getZ() - cz);
            }
        }
        if (hits == 0) return false;
        startTask(TASK_FIRE, bx, by, bz, -1);
        return true;
    }

    /** Fire worth leaving alone: atop netherrack, magma, soul sand, soul soil,
     *  obsidian or crying obsidian. */
    private static boolean keptFire(Level world, BlockPos firePos) {
        // Only the block directly below the fire decides.
        BlockState base = world.getBlockState(firePos.below());
        return base.is(Blocks.NETHERRACK) || base.is(Blocks.MAGMA_BLOCK)
            || base.is(Blocks.SOUL_SAND) || base.is(Blocks.SOUL_SOIL)
            || base.is(Blocks.OBSIDIAN) || base.is(Blocks.CRYING_OBSIDIAN);
    }

    /** Entities the arm answers: burning ones that can burn, primed TNT and
     *  ignited creepers. */
    private static boolean needsHose(Entity e) {
        // Burning entities count only if fire can hurt them. Primed TNT and ignited creepers count
        // whether burning or not.
        return e.isAlive() && (e.isOnFire() && !e.fireImmune()
            || e instanceof PrimedTnt
            || e instanceof Creeper c && c.isIgnited());
    }

    /** Answers one entity: primed TNT goes back to a TNT block (or drops as an
     *  item if the spot is taken), an ignited creeper stops swelling, a burning
     *  entity is put out. True if anything was done. */
    private static boolean hose(Level world, Entity e) {
        // Primed TNT returns early: it is discarded, so nothing else applies to it.
        if (e instanceof PrimedTnt tnt) {
            BlockPos p = tnt.blockPosition();
            // The TNT goes back as a block only where the spot can be replaced; otherwise it drops
            // as an item, so no block is overwritten.
            if (world.getBlockState(p).canBeReplaced()) {
                world.setBlockAndUpdate(p, Blocks.TNT.defaultBlockState());
            } else {
                Block.popResource(world, p, new ItemStack(Items.TNT));
            }
            tnt.discard();
            return true;
        }
        boolean did = false;
        if (e instanceof Creeper c && c.isIgnited()) {
            // A negative swell direction makes the creeper shrink back instead of exploding.
            c.setSwellDir(-1);
            did = true;
        }
        // A creeper that is also burning gets both treatments.
        if (e.isOnFire() && !e.fireImmune()) {
            e.clearFire();
            did = true;
        }
        return did;
    }

    /** Files the nearest settled dropped item into nearby storage. Needs at
     *  least one station. True if a task was started. */
    private boolean cleanDuty(Level world, BlockPos pos) {
        // Without any inventory nearby there is nowhere to file items.
        if (stations <= 0) return false;
        List<ItemEntity> items = world.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(CLEAN_RANGE),
            it -> it.isAlive() && it.getAge() >= ITEM_GRACE && !it.getItem().isEmpty());
        if (items.isEmpty()) return false;
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        ItemEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            double d = it.distanceToSqr(cx, cy, cz);
            if (d < bestSq) { bestSq = d; best = it; }
        }
        if (best == null) return false;

        // A copy is filed, so the entity's stack changes only after something fitted. Only the
        // nearest item is tried, even when it fits nowhere and a farther one would.
        ItemStack stack = best.getItem().copy();
        int before = stack.getCount();
        int dir = storeAdjacent(world, pos, stack);
        // dir >= 0 already means some count moved.
        if (dir >= 0 && stack.getCount() != before) {
            // A partial fit leaves the rest on the ground.
            if (stack.isEmpty()) best.discard(); else best.setItem(stack);
            if (soundOn) {
                world.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.22f, 0.8f);
            }
            // Here dir is a packed offset from storeAdjacent, not an ordinal. It is unpacked and
            // snapped to the nearest Direction so the task can carry an ordinal. Example: offset
            // (1, 0, -2) becomes NORTH.
            BlockPos st = unpackOff(BlockPos.ZERO, dir); // the task keeps a direction ordinal
            startTask(TASK_CLEAN, (int) Math.round(best.getX() - cx), (int) Math.round(best.getY() - cy),
                (int) Math.round(best.getZ() - cz), Direction.getNearest(st.getX(), st.getY(), st.getZ()).ordinal());
            return true;
        }
        return false;
    }

    /** Files as much of the stack as fits into the inventories around the
     *  base, nearest first. Returns the packed offset of the first one that
     *  took anything; -1 if none did. */
    private int storeAdjacent(Level world, BlockPos pos, ItemStack st) {
        int used = -1;
        // Inventories are tried nearest first, and the remainder keeps spilling into later ones.
        // The returned offset is the first one that took anything.
        for (BlockPos p : sortedNear(pos)) {
            if (st.isEmpty()) break;
            Container inv = inventoryAt(world, p);
            if (inv != null && insert(inv, st) && used < 0) used = packOff(pos, p);
        }
        return used;
    }

    /** Splits the stack into the inventory: merge into matching stacks first,
     *  then open slots. Mutates {@code st}. */
    private static boolean insert(Container dst, ItemStack st) {
        boolean moved = false;
        // cap respects both the container limit and the item's own stack size.
        int cap = Math.min(dst.getMaxStackSize(), st.getMaxStackSize());
        // Pass one tops up matching stacks; pass two fills empty slots that accept the item.
        // canPlaceItem is only consulted for empty slots.
        for (int j = 0; j < dst.getContainerSize() && !st.isEmpty(); j++) {
            ItemStack d = dst.getItem(j);
            if (!d.isEmpty() && d.getCount() < cap && ItemStack.isSameItemSameComponents(d, st)) {
                int n = Math.min(cap - d.getCount(), st.getCount());
                d.grow(n);
                st.shrink(n);
                moved = true;
            }
        }
        for (int j = 0; j < dst.getContainerSize() && !st.isEmpty(); j++) {
            if (dst.getItem(j).isEmpty() && dst.canPlaceItem(j, st)) {
                int n = Math.min(cap, st.getCount());
                dst.setItem(j, st.copyWithCount(n));
                st.shrink(n);
                moved = true;
            }
        }
        if (moved) dst.setChanged();
        return moved;
    }

    /** Starts a task pose and marks it for syncing. */
    private void startTask(int kind, int dx, int dy, int dz, int dir) {
        this.taskKind = kind;
        this.taskPacked = packTask(dx, dy, dz, dir);
        // The sequence wraps at 16 bits. Clients only test it for a change, so a wrap still starts
        // a new pose.
        this.taskSeq = (taskSeq + 1) & 0xFFFF;
        this.taskTicks = taskPoseTicks(kind);
        this.pendingSync = true;
    }

    /** Packs a task's offsets (clamped to -16..15, biased by 16) and its
     *  direction into one int. */
    private static int packTask(int dx, int dy, int dz, int dir) {
        // Bits 0-4 hold dx, 5-9 dy and 10-14 dz, each biased by 16. Bits 15-17 hold dir + 1, so -1
        // (no direction) stores as 0 and ordinals 0..5 as 1..6. Example: dz = 20 is clamped to 15
        // and stored as 31.
        return off(dx) | (off(dy) << 5) | (off(dz) << 10) | ((dir + 1) << 15);
    }

    private static int off(int v) { return net.minecraft.util.Mth.clamp(v, -16, 15) + 16; }

    /**
     * Inverse of packTask's bias of 16.
     */
    private int taskDx() { return (taskPacked & 31) - 16; }
    private int taskDy() { return ((taskPacked >> 5) & 31) - 16; }
    private int taskDz() { return ((taskPacked >> 10) & 31) - 16; }
    /**
     * Three bits less the bias of 1, so a stored 0 reads back as -1.
     */
    private int taskDir() { return ((taskPacked >> 15) & 7) - 1; }

    private static int taskPoseTicks(int kind) {
        return kind == TASK_FIRE ? FIRE_POSE : kind == TASK_CLEAN ? CLEAN_POSE : 0;
    }

    // =====================================================================
    //  station discovery: nearest-first, double chests counted once
    // =====================================================================

    /** All positions within radius {@link #SORT_R} of the base, nearest
     *  first (ties by position), base excluded. */
    private static List<BlockPos> sortedNear(BlockPos pos) {
        // Radius 4 gives 256 positions besides the base. The list is rebuilt and sorted on every
        // call.
        List<BlockPos> out = new ArrayList<>();
        for (int dy = -SORT_R; dy <= SORT_R; dy++)
            for (int dx = -SORT_R; dx <= SORT_R; dx++)
                for (int dz = -SORT_R; dz <= SORT_R; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    if (dx * dx + dy * dy + dz * dz > SORT_R * SORT_R) continue;
                    out.add(pos.offset(dx, dy, dz));
                }
        // Ties are broken by y, then x, then z, so the order, and with it which inventory becomes
        // the source, is stable.
        out.sort((u, v) -> {
            int du = sq(u, pos), dv = sq(v, pos);
            if (du != dv) return Integer.compare(du, dv);
            if (u.getY() != v.getY()) return Integer.compare(u.getY(), v.getY());
            if (u.getX() != v.getX()) return Integer.compare(u.getX(), v.getX());
            return Integer.compare(u.getZ(), v.getZ());
        });
        return out;
    }

    private static int sq(BlockPos a, BlockPos b) {
        int dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static int packOff(BlockPos from, BlockPos to) {
        // Each offset is biased by 15 into five bits, so -15..16 fits, and SORT_R keeps offsets
        // within ±4. Example: offset (1, 0, -2) packs as (16 << 10) | (15 << 5) | 13 = 16877. The
        // largest possible value is 0x7FFF, which is why loading clamps Src and Dst to -1..0x7FFF,
        // with -1 meaning no station.
        int dx = to.getX() - from.getX() + 15, dy = to.getY() - from.getY() + 15, dz = to.getZ() - from.getZ() + 15;
        return (dx << 10) | (dy << 5) | dz;
    }

    private static BlockPos unpackOff(BlockPos from, int packed) {
        return from.offset(((packed >> 10) & 31) - 15, ((packed >> 5) & 31) - 15, (packed & 31) - 15);
    }

    /**
     * Counts the inventories near the base (nearest first). The first one
     * found is the source, the second the destination. The other half of a
     * double chest is skipped so the chest counts as one station. Returns
     * whether anything changed.
     */
    private boolean scanStations(Level world, BlockPos pos) {
        // taken holds both halves of every double chest seen, so the second half is skipped when
        // it comes up.
        List<BlockPos> taken = new ArrayList<>();
        int n = 0, a = -1, b = -1;
        for (BlockPos p : sortedNear(pos)) {
            boolean dup = false;
            for (int i = 0; i < taken.size(); i++) dup |= taken.get(i).equals(p);
            if (dup) continue;
            if (inventoryAt(world, p) == null) continue;
            taken.add(p);
            BlockState st = world.getBlockState(p);
            // Only the connected half is added; single chests and other containers take one
            // position.
            if (st.getBlock() instanceof ChestBlock && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                taken.add(p.relative(ChestBlock.getConnectedDirection(st)));
            }
            // The nearest inventory becomes the source and the next one the destination. Further
            // ones only raise the count.
            if (a < 0) a = packOff(pos, p);
            else if (b < 0) b = packOff(pos, p);
            n++;
        }
        boolean changed = stations != n || srcDir != a || dstDir != b;
        stations = n;
        srcDir = a;
        dstDir = b;
        return changed;
    }

    private static Container inventoryAt(Level world, BlockPos p) {
        BlockState st = world.getBlockState(p);
        if (st.getBlock() instanceof ChestBlock cb) return ChestBlock.getContainer(cb, st, world, p, true);
        return world.getBlockEntity(p) instanceof Container inv ? inv : null;
    }

    /** Remembers the moved item's id and syncs it to clients. */
    private void carry(ItemStack st) {
        this.carryId = BuiltInRegistries.ITEM.getId(st.getItem());
        this.pendingSync = true;
    }

    /** The item shown in the claw, or EMPTY. */
    public ItemStack carried() {
        // Shown only while sorting, with no task pose, and with the claw closed past zero. carryId
        // 0 shows nothing.
        if (carryId != 0 && working && taskTimer <= 0 && joint[J_CLAW] < 0) {
            return new ItemStack(BuiltInRegistries.ITEM.byId(carryId));
        }
        return ItemStack.EMPTY;
    }

    /** Moves exactly one item from the source station to the destination
     *  station. Returns whether anything moved. */
    private boolean transferOne(Level world, BlockPos pos) {
        if (srcDir < 0 || dstDir < 0) return false;
        Container src = inventoryAt(world, unpackOff(pos, srcDir));
        Container dst = inventoryAt(world, unpackOff(pos, dstDir));
        if (src == null || dst == null) return false;

        // Source slots are walked in order, and a slot whose item fits nowhere is passed over for
        // the next.
        for (int i = 0; i < src.getContainerSize(); i++) {
            ItemStack st = src.getItem(i);
            if (st.isEmpty()) continue;
            int cap = Math.min(dst.getMaxStackSize(), st.getMaxStackSize());
            // Merge into an existing matching stack first.
            for (int j = 0; j < dst.getContainerSize(); j++) {
                ItemStack d = dst.getItem(j);
                // Merging checks only the stack limit, not canPlaceItem.
                if (!d.isEmpty() && d.getCount() < cap && ItemStack.isSameItemSameComponents(d, st)) {
                    d.grow(1);
                    st.shrink(1);
                    src.setChanged();
                    dst.setChanged();
                    carry(st);
                    return true;
                }
            }
            // Otherwise drop a single into an empty slot.
            for (int j = 0; j < dst.getContainerSize(); j++) {
                if (dst.getItem(j).isEmpty() && dst.canPlaceItem(j, st)) {
                    dst.setItem(j, st.copyWithCount(1));
                    st.shrink(1);
                    src.setChanged();
                    dst.setChanged();
                    carry(st);
                    return true;
                }
            }
        }
        return false;
    }

    // =====================================================================
    //  client: ease each joint toward its target at a bounded speed
    // =====================================================================

    public static void clientTick(Level world, BlockPos pos, BlockState state, ServoArmBlockEntity be) {
        // prevJoint keeps the previous tick's angles for renderJoint's interpolation.
        System.arraycopy(be.joint, 0, be.prevJoint, 0, J_COUNT);
        if (be.taskTimer > 0) be.taskTimer--;

        float[] goal = new float[J_COUNT];
        // OFF wins over a running task, and a task pose wins over the mode's own pose.
        boolean busy = be.taskTimer > 0 && be.mode != MODE_OFF;
        if (be.mode == MODE_OFF) {
            pose(goal, POSE_SLUMP, 0f, -12f);
        } else if (busy && be.taskKind == TASK_FIRE) {
            be.firePose(goal, world);
        } else if (busy && be.taskKind == TASK_CLEAN) {
            be.cleanPose(goal, world);
        } else {
            switch (be.mode) {
                case MODE_SORT -> be.sortPose(goal, world, pos);
                case MODE_GREET -> be.greetPose(goal, world, pos);
                default -> be.idlePose(goal, world);
            }
        }

        // The first client tick snaps straight to the goal, so a newly loaded arm does not ease in
        // from all-zero angles.
        if (!be.poseInit) {
            be.poseInit = true;
            System.arraycopy(goal, 0, be.joint, 0, J_COUNT);
            System.arraycopy(goal, 0, be.prevJoint, 0, J_COUNT);
            return;
        }
        // Rate-limited per joint; fast mode moves 1.6 times quicker.
        float k = be.fast ? 1.6f : 1f;
        for (int i = 0; i < J_COUNT; i++) {
            // Each joint moves at most SPEED[i] degrees per tick; for the wrist that is 16, or
            // 25.6 in fast mode. A goal closer than that is reached exactly.
            float d = net.minecraft.util.Mth.clamp(goal[i] - be.joint[i], -SPEED[i] * k, SPEED[i] * k);
            be.joint[i] += d;
        }
    }

    private static void pose(float[] goal, float[] p, float turn, float claw) {
        goal[J_TURN] = turn;
        goal[J_LOWER] = p[0];
        goal[J_UPPER] = p[1];
        goal[J_WRIST] = p[2];
        goal[J_CLAW] = claw;
    }

    private void idlePose(float[] goal, Level world) {
        // A camera runs its own pose.
        if (isCamera()) { camPose(goal, world); return; }
        // Always-on sway under whatever the idle behaviour does.
        swayPose(goal, world);
        // The idle act comes from the world clock, so every viewer sees the same.
        long slice = ServoArmIdle.slice(worldPosition, world.getGameTime(), 0);
        int act = ServoArmIdle.act(slice);
        // During an act, the gaze toward a nearby player fades out with the
        // act's envelope.
        Player p = world.getNearestPlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
            worldPosition.getZ() + 0.5, GAZE_RANGE, false);
        if (act != -1) {
            float u = ServoArmIdle.progress(slice);
            if (p != null) {
                // Only turn and wrist take the gaze, weighted by 1 - envelope(u). The act is then
                // applied on top.
                float wasTurn = goal[J_TURN], wasWrist = goal[J_WRIST];
                gaze(goal, p, POSE_HUNCH);
                float keep = 1f - ServoArmIdle.envelope(u);
                goal[J_TURN] = wasTurn + (goal[J_TURN] - wasTurn) * keep;
                goal[J_WRIST] = wasWrist + (goal[J_WRIST] - wasWrist) * keep;
            }
            // The last flag is true when no clench is under way.
            ServoArmIdle.applyArm(goal, act, u, ServoArmIdle.seed(slice), clench(world) <= 0f);
        } else if (p != null) {
            gaze(goal, p, POSE_HUNCH);
        } else {
            chore(goal, world);
        }
    }

    /** How far the resting grip clenches right now, 0..1. None while a tool
     *  is held or while the grip fidget runs. */
    private float clench(Level world) {
        if (heldTool() != TOOL_NONE) return 0f;
        long t = world.getGameTime();
        long c = (t + phaseTicks(CLENCH_P)) % CLENCH_P;
        if (c >= CLENCH_TICKS) return 0f;
        // a is the fidget phase at the tick this clench began. The whole clench is skipped if it
        // started inside the fidget or within CLENCH_TICKS before the next one, so the two never
        // overlap.
        long a = Math.floorMod(t - c + phaseTicks(ServoArmBlockEntity.FIDGET_P), ServoArmBlockEntity.FIDGET_P);
        if (a < FIDGET_TICKS || a > ServoArmBlockEntity.FIDGET_P - CLENCH_TICKS) return 0f;
        float k = c / (float) CLENCH_TICKS;
        // Two closes per clench: 0 at the start, middle and end, and 1 at a quarter and three
        // quarters of CLENCH_TICKS.
        return (1f - net.minecraft.util.Mth.cos(k * TAU * CLENCH_BEATS)) * 0.5f;
    }

    /** Turns toward {@code p} and tilts the wrist so the head looks at the
     *  player's eyes, within the lift limits around the pose {@code base}. */
    private void gaze(float[] goal, Player p, float[] base) {
        double dx = p.getX() - (worldPosition.getX() + 0.5), dz = p.getZ() - (worldPosition.getZ() + 0.5);
        goal[J_TURN] = net.minecraft.util.Mth.clamp(aimTurn(dx, dz), -GAZE_YAW_LIMIT, GAZE_YAW_LIMIT);
        // Horizontal distance is floored at 0.4 blocks, which keeps the pitch finite for a player
        // straight above or below.
        float pitch = (float) (Mth.atan2(p.getEyeY() - (worldPosition.getY() + HEAD_Y),
            Math.max(Math.sqrt(dx * dx + dz * dz), 0.4)) * DEG);
        // camWorldPitch is restSum + lower + upper + wrist - 90, so this wrist gives a head pitch
        // of -pitch, along the line to the eyes.
        float need = 90f - pitch - restSum() - base[0] - base[1];
        // The lift limits are set around the HUNCH wrist and shifted to the base pose. HUNCH gives
        // -30..6; WATCH (wrist 16) gives -20..16.
        float lo = base[2] + (GAZE_LIFT_MIN - POSE_HUNCH[2]);
        float hi = base[2] + (GAZE_LIFT_MAX - POSE_HUNCH[2]);
        goal[J_WRIST] = net.minecraft.util.Mth.clamp(need, lo, hi);
    }

    private float restSum() {
        // An out-of-range variant uses the first rig's values.
        int v = variant();
        return REST_SUM[v >= 0 && v < REST_SUM.length ? v : 0];
    }

    private float restTurn() {
        int v = variant();
        return RIG_REST_TURN[v >= 0 && v < RIG_REST_TURN.length ? v : 0];
    }

    /** The rig turn that points toward the world offset {@code (dx,dz)}, from
     *  FACING and the rig's rest turn. */
    private float aimTurn(double dx, double dz) {
        float face = getBlockState().getValue(ServoArmBlock.FACING).toYRot();
        return net.minecraft.util.Mth.wrapDegrees(
            (float) (Mth.atan2(dx, dz) * DEG) + face - restTurn());
    }

    /** Idle chore: now and then dips toward an adjacent work station. True
     *  while dipping. */
    private boolean chore(float[] goal, Level world) {
        // The neighbour check runs only every CHORE_SCAN ticks.
        if (--choreScan <= 0) {
            choreScan = CHORE_SCAN;
            choreDir = scanChore(world);
        }
        if (choreDir < 0) return false;
        // The dip runs for the first 70 of every 300 ticks, offset per block. e is a half-sine
        // that rises from 0 to 1 at tick 35 and falls back.
        long c = (world.getGameTime() + phaseTicks(CHORE_PERIOD)) % CHORE_PERIOD;
        if (c >= CHORE_TICKS) return false;
        float e = net.minecraft.util.Mth.sin(c / (float) CHORE_TICKS * (float) Math.PI);
        // Turn toward the station and reach down at it.
        goal[J_TURN] += (dirYaw(choreDir) - goal[J_TURN]) * e;
        goal[J_LOWER] += (POSE_REACH[0] - POSE_HUNCH[0]) * e;
        goal[J_UPPER] += (POSE_REACH[1] - POSE_HUNCH[1]) * e;
        goal[J_WRIST] += (POSE_REACH[2] - POSE_HUNCH[2]) * e;
        // The claw grips only near the bottom of the dip.
        goal[J_CLAW] = e > 0.75f ? -12f : 8f;
        return true;
    }

    /** The first horizontal neighbour that is a work station, as a direction
     *  ordinal; -1 if none. */
    private int scanChore(Level world) {
        for (Direction d : Direction.values()) {
            if (d.getAxis().isVertical()) continue;
            if (isStation(world.getBlockState(worldPosition.relative(d)))) return d.ordinal();
        }
        return -1;
    }

    private static boolean isStation(BlockState st) {
        Block b = st.getBlock();
        return b instanceof ChestBlock || b instanceof BarrelBlock
            || b instanceof AbstractFurnaceBlock || b instanceof AnvilBlock
            || st.is(Blocks.CRAFTING_TABLE) || st.is(Blocks.SMITHING_TABLE)
            || st.is(Blocks.GRINDSTONE) || st.is(Blocks.STONECUTTER)
            || st.is(Blocks.LOOM) || st.is(Blocks.CARTOGRAPHY_TABLE)
            || st.is(Blocks.BREWING_STAND) || st.is(Blocks.ENCHANTING_TABLE);
    }

    /** Aims the extinguisher at the task's target, pumps it, and sprays. */
    private void firePose(float[] goal, Level world) {
        int dx = taskDx(), dy = taskDy(), dz = taskDz();
        // Bearing toward the target; the wrist takes the pitch down to it.
        goal[J_TURN] = net.minecraft.util.Mth.clamp(aimTurn(dx, dz),
            -GAZE_YAW_LIMIT, GAZE_YAW_LIMIT);
        double flat = Math.max(Math.sqrt((double) dx * dx + (double) dz * dz), 0.4);
        // Pitch is taken to the target block's centre, measured from HEAD_Y above the base. flat
        // is floored at 0.4 as in gaze.
        float pitch = (float) (Mth.atan2(dy + 0.5 - HEAD_Y, flat) * DEG);
        float kick = SPRAY_KICK * net.minecraft.util.Mth.sin((world.getGameTime() % SPRAY_KICK_P) / (float) SPRAY_KICK_P * TAU);
        goal[J_LOWER] = SPRAY_LOWER;
        goal[J_UPPER] = SPRAY_UPPER;
        // The kick is added after the clamp, so the wrist can pass the spray limits by up to
        // SPRAY_KICK degrees. It cycles every SPRAY_KICK_P (7) ticks.
        goal[J_WRIST] = net.minecraft.util.Mth.clamp(
            90f - pitch - restSum() - (SPRAY_LOWER + SPRAY_UPPER), SPRAY_WRIST_MIN, SPRAY_WRIST_MAX) + kick;
        goal[J_CLAW] = -10f;
        // taskTimer counts down from FIRE_POSE (40), so the spray runs for the 22 ticks from 26
        // down to 5.
        if (taskTimer <= 26 && taskTimer > 4) spray(world, dx, dy, dz);
    }

    // ---- the spray: a cone of cloud particles from the nozzle --------------
    private static final double CONE = Math.toRadians(19);
    private static final double TAN_CONE = Math.tan(CONE);
    /** Cloud particles along the cone per spray tick. */
    private static final int MIST = 5;
    /** Cloud particles at the far end per spray tick. */
    private static final int IMPACT = 2;
    private static final int GRAIN = 1;
    private static final double RANGE_MAX = 6.0;
    private static final int SPRAY_PERIOD = 20;
    private static final int SPRAY_ON = 11;
    private static final int SPRAY_REACH = 3;
    private static final double BLOOM = 3.0 / 100.0;
    private static final DustParticleOptions POWDER = new DustParticleOptions(
        new Vector3f(0.85f, 0.85f, 0.82f), 0.5f);

    /** Rig geometry in model pixels, per variant: joint pivots, rest angles,
     *  the nozzle bore and the camera lens position. */
    private static final float[] RIG_PIVOT_LOWER = {13f, 13f};
    private static final float[] RIG_PIVOT_UPPER = {28f, 27f};
    private static final float[] RIG_PIVOT_WRIST = {54f, 54.4f};
    private static final float[] RIG_REST_TURN = {0f, -14f};
    private static final float[] RIG_REST_LOWER = {-8f, -24f};
    private static final float[] RIG_REST_UPPER = {60f, 80f};
    private static final float[] RIG_REST_WRIST = {2f, 6f};
    private static final float[] RIG_BORE = {70.6f, 71f};
    private static final float[] RIG_CAM_Y = {67.325f, 67.725f};
    private static final float[] RIG_CAM_Z = {3.85f, 3.85f};
    private static final double RIG = 1.0 / 16.0;
    private final double[] nozzleAt = new double[3];

    /** Task tick at which the fire is put out. */
    private static final int FIRE_LAND = 12;
    private static final int DOUSE_MAX = 3;

    /* ---- tools the arm can hold ------------------------------------------- */
    public static final int TOOL_NONE = 0;
    public static final int TOOL_EXT = 1;
    public static final int TOOL_CAM = 2;
    public static final int TOOL_MOP = 3;

    /** Puts out up to {@link #DOUSE_MAX} fires at and around the target. */
    private void douse(Level world, BlockPos pos) {
        BlockPos aim = pos.offset(taskDx(), taskDy(), taskDz());
        int n = 0;
        for (BlockPos t : new BlockPos[]{aim, aim.above(), aim.north(), aim.south(),
                aim.east(), aim.west()}) {
            // The aim block is checked first, then the one above, then the four sides. Kept fire
            // is left burning.
            if (n >= DOUSE_MAX) break;
            if (world.getBlockState(t).getBlock() instanceof BaseFireBlock
                && !keptFire(world, t)) {
                world.removeBlock(t, false);
                n++;
            }
        }
        if (n > 0 && soundOn) {
            world.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.7f, 0.55f);
            world.levelEvent(null, 1009, aim, 0); // extinguish effect
        }
    }

    /** World position of the nozzle: forward kinematics through the wrist,
     *  upper and lower joints, then the turn. */
    private double[] nozzle() {
        int v = variant();
        if (v < 0 || v >= RIG_BORE.length) v = 0;
        // Starts at the bore on the model's centre line, in model pixels. It is then rotated about
        // the wrist, upper and lower pivots in turn, each in the rig's y-z plane.
        double y = RIG_BORE[v], z = 0;
        for (int i = 0; i < 3; i++) {
            double piv, deg;
            switch (i) {
                case 0 -> { piv = RIG_PIVOT_WRIST[v]; deg = RIG_REST_WRIST[v] + joint[J_WRIST]; }
                case 1 -> { piv = RIG_PIVOT_UPPER[v]; deg = RIG_REST_UPPER[v] + joint[J_UPPER]; }
                default -> { piv = RIG_PIVOT_LOWER[v]; deg = RIG_REST_LOWER[v] + joint[J_LOWER]; }
            }
            double a = Math.toRadians(deg), c = Math.cos(a), s = Math.sin(a);
            // Rotates (h, z) by deg about the pivot height.
            double h = y - piv;
            y = piv + h * c - z * s;
            z = h * s + z * c;
        }
        // Turn angle in the horizontal plane. z is the reach out from the base axis, converted to
        // blocks by RIG.
        double w = Math.toRadians(RIG_REST_TURN[v] + joint[J_TURN]
            - getBlockState().getValue(ServoArmBlock.FACING).toYRot());
        nozzleAt[0] = worldPosition.getX() + 0.5 + z * RIG * Math.sin(w);
        nozzleAt[1] = worldPosition.getY() + y * RIG;
        nozzleAt[2] = worldPosition.getZ() + 0.5 + z * RIG * Math.cos(w);
        // The same array is returned on every call and overwritten by the next one.
        return nozzleAt;
    }

    /** Sprays particles from the nozzle toward the target, in bursts of
     *  {@link #SPRAY_ON} out of every {@link #SPRAY_PERIOD} ticks. */
    private void spray(Level world, int dx, int dy, int dz) {
        double[] n = nozzle();
        double ox = n[0], oy = n[1], oz = n[2];
        // Unit direction from the nozzle to the target block's centre.
        double px = worldPosition.getX() + dx + 0.5 - ox;
        double py = worldPosition.getY() + dy + 0.5 - oy;
        double pz = worldPosition.getZ() + dz + 0.5 - oz;
        double len = Math.sqrt(px * px + py * py + pz * pz);
        // Skips a target almost at the nozzle, where the direction is undefined.
        if (len < 0.05) return;
        px /= len; py /= len; pz /= len;
        // Particles travel at most RANGE_MAX blocks, even toward a farther target.
        double reach = Math.min(len, RANGE_MAX);
        if (taskTimer == 26) {
            VectorItems.LOGGER.info(String.format(
                "[EXT] spray nozzle %.2f %.2f %.2f -> fire %d %d %d (reach %.2fm)",
                ox, oy, oz, worldPosition.getX() + dx, worldPosition.getY() + dy,
                worldPosition.getZ() + dz, reach));
        }

        // Bursts: spray only on the first 11 of every 20 game ticks.
        if (world.getGameTime() % SPRAY_PERIOD >= SPRAY_ON) return;

        // Two unit vectors across the spray direction, for spreading the cone.
        double gx = Math.abs(py) < 0.9 ? 0.0 : 1.0;
        double gy = Math.abs(py) < 0.9 ? 1.0 : 0.0;
        // b = g × p normalized, and c = p × b. Together with p they form an orthonormal frame for
        // spreading particles round the axis.
        double bx = gy * pz;
        double by = -gx * pz;
        double bz = gx * py - gy * px;
        double al = Math.sqrt(bx * bx + by * by + bz * bz);
        bx /= al; by /= al; bz /= al;
        double cx = py * bz - pz * by;
        double cy = pz * bx - px * bz;
        double cz = px * by - py * bx;
        // The spray front grows from the nozzle over the first ticks of a burst.
        double front = Math.min(1.0, (world.getGameTime() % SPRAY_PERIOD + 1) / 3.0);
        RandomSource r = world.getRandom();
        // Mist along the cone.
        for (int i = 0; i < MIST; i++) {
            double t = front * (0.08 + 0.92 * r.nextDouble());
            double d = t * reach;
            // The square root of a uniform number spreads points evenly over the disc area instead
            // of bunching them at the axis. The cone starts 0.05 blocks wide at the nozzle.
            double rad = (0.05 + d * TAN_CONE) * Math.sqrt(r.nextDouble());
            double ph = r.nextDouble() * Math.PI * 2;
            double cs = Math.cos(ph), sn = Math.sin(ph);
            double ux = bx * cs + cx * sn, uy = by * cs + cy * sn, uz = bz * cs + cz * sn;
            world.addParticle(ParticleTypes.CLOUD, ox + px * d + ux * rad, oy + py * d + uy * rad, oz + pz * d + uz * rad,
                ux * BLOOM + px * BLOOM * 0.5, uy * BLOOM + py * BLOOM * 0.5, uz * BLOOM + pz * BLOOM * 0.5);
        }
        // Once the front has reached the target, puffs spread out there.
        if (front >= 1.0) {
            for (int i = 0; i < IMPACT; i++) {
                // Impact puffs sit at 0.6..1.3 times the cone radius at full reach.
                double rad = reach * TAN_CONE * (0.6 + 0.7 * r.nextDouble());
                double ph = r.nextDouble() * Math.PI * 2;
                double cs = Math.cos(ph), sn = Math.sin(ph);
                double ux = bx * cs + cx * sn, uy = by * cs + cy * sn, uz = bz * cs + cz * sn;
                world.addParticle(ParticleTypes.CLOUD, ox + px * reach + ux * rad, oy + py * reach + uy * rad, oz + pz * reach + uz * rad,
                    ux * BLOOM * 2, uy * BLOOM * 2, uz * BLOOM * 2);
            }
        }
        // A grain of extinguisher powder inside the cone.
        for (int i = 0; i < GRAIN; i++) {
            double t = front * (0.08 + 0.92 * r.nextDouble());
            double d = t * reach;
            double rad = d * TAN_CONE * Math.sqrt(r.nextDouble());
            double ph = r.nextDouble() * Math.PI * 2;
            double cs = Math.cos(ph), sn = Math.sin(ph);
            world.addParticle(POWDER, ox + px * d + (bx * cs + cx * sn) * rad, oy + py * d + (by * cs + cy * sn) * rad,
                oz + pz * d + (bz * cs + cz * sn) * rad, 0, 0, 0);
        }
    }

    private void cleanPose(float[] goal, Level world) {
        // Sway, dip to the item, then swing over toward the station it went into.
        swayPose(goal, world);
        // clientTick decrements the timer before posing, so u runs from 1/30 up to 1 over the
        // task.
        float u = 1f - taskTimer / (float) CLEAN_POSE;
        // Scaled by 1.7 and clamped, the dip is full for u between about 0.2 and 0.8 and eases in
        // and out at the ends.
        float e = net.minecraft.util.Mth.clamp(
            net.minecraft.util.Mth.sin(u * (float) Math.PI) * 1.7f, 0f, 1f);
        float itemYaw = aimTurn(taskDx(), taskDz());
        // The aim stays on the item for the first half, then turns to the station's direction over
        // the second half, the shorter way round.
        float aim = itemYaw + net.minecraft.util.Mth.wrapDegrees(
            dirYaw(taskDir()) - itemYaw) * net.minecraft.util.Mth.clamp((u - 0.5f) * 2f, 0f, 1f);
        aim = net.minecraft.util.Mth.clamp(aim, -GAZE_YAW_LIMIT, GAZE_YAW_LIMIT);
        goal[J_TURN] += (aim - goal[J_TURN]) * e;
        goal[J_LOWER] += (POSE_PICK[0] - POSE_HUNCH[0]) * e;
        goal[J_UPPER] += (POSE_PICK[1] - POSE_HUNCH[1]) * e;
        goal[J_WRIST] += (POSE_PICK[2] - POSE_HUNCH[2]) * e;
        // The claw is closed from u 0.45 to 0.85, around the pick at full dip.
        goal[J_CLAW] = u > 0.45f && u < 0.85f ? -12f : 8f;
    }

    private void sortPose(float[] goal, Level world, BlockPos pos) {
        // Not configured: keep a slow swing so it reads as "ready", not dead.
        if (!working) {
            // Unconfigured swing: ±16 degrees over 240 ticks.
            float th = ((world.getGameTime() + phaseTicks(240)) % 240) / 240f * TAU;
            pose(goal, POSE_HUNCH, 16f * net.minecraft.util.Mth.sin(th), 0f);
            return;
        }
        int sweep = sweepTicks();
        // c is the position in the sweep, 0..1, on the same clock as serverTick's transfer.
        float c = ((world.getGameTime() + phaseTicks(sweep)) % sweep) / (float) sweep;

        // 0.00 @source reach-in .. 0.25 @source lift-out .. 0.55 @sink reach-in .. 0.80 @sink lift-up
        float[] p = (c >= 0.25f && c < 0.55f) || c >= 0.80f ? POSE_CARRY : POSE_REACH;
        // Turn toward the destination for the middle of the cycle, else the source.
        goal[J_TURN] = (c >= 0.35f && c < 0.85f) ? stationYaw(false) : stationYaw(true);

        goal[J_LOWER] = p[0];
        goal[J_UPPER] = p[1];
        goal[J_WRIST] = p[2];
        // The claw is closed from 0.10 to RELEASE_AT, matching the server's claw cue and its
        // transfer tick.
        goal[J_CLAW] = (c >= 0.10f && c < RELEASE_AT) ? -14f : 8f;
    }

    private void greetPose(float[] goal, Level world, BlockPos pos) {
        Player p = world.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
            GREET_RANGE, false);
        boolean near = p != null;
        // Greet once on ARRIVAL (not every tick spent standing there), then hold
        // off a cooldown so a lingerer isn't greeted repeatedly.
        if (near && !wasNear && greetCool == 0) {
            greetTimer = GREET_TICKS;
            greetCool = GREET_COOLDOWN;
        }
        wasNear = near;
        // The cooldown counts down every tick, whether or not anyone is near.
        if (greetCool > 0) greetCool--;

        if (greetTimer > 0 && near) {
            greetTimer--;
            float prog = 1f - greetTimer / (float) GREET_TICKS;
            // Face the visitor and wave the wrist twice, with a flick of the claw.
            double dx = p.getX() - (pos.getX() + 0.5), dz = p.getZ() - (pos.getZ() + 0.5);
            goal[J_TURN] = aimTurn(dx, dz);
            goal[J_LOWER] = POSE_HUNCH[0];
            goal[J_UPPER] = POSE_HUNCH[1];
            // Two full wrist waves of ±20 degrees over GREET_TICKS (44).
            goal[J_WRIST] = POSE_HUNCH[2] + 20f * net.minecraft.util.Mth.sin(prog * TAU * 2f);
            goal[J_CLAW] = 6f + 8f * net.minecraft.util.Mth.sin(prog * TAU * 2f);
        } else {
            // Leaving cancels the wave. A return after the cooldown starts a fresh one.
            if (!near) greetTimer = 0;
            swayPose(goal, world);
        }
    }

    /** Turn toward the source or destination station. */
    public float stationYaw(boolean srcSide) {
        int p = srcSide ? srcDir : dstDir; // a packed offset from the base
        BlockPos o = unpackOff(BlockPos.ZERO, p);
        // No station (negative p) gives turn 0.
        return p < 0 ? 0f : aimTurn(o.getX(), o.getZ());
    }

    /** Turn toward the neighbour in direction ordinal {@code d}; vertical
     *  neighbours map to 0 (up) or 180 (down), and an unknown direction to 0. */
    private float dirYaw(int d) {
        // Also covers -1, the direction a task without one carries.
        if (d < 0 || d >= Direction.values().length) return 0f;
        Direction dir = Direction.values()[d];
        if (dir.getAxis().isVertical()) return dir == Direction.UP ? 0f : 180f;
        float face = getBlockState().getValue(ServoArmBlock.FACING).toYRot();
        return net.minecraft.util.Mth.wrapDegrees(face - dir.toYRot() - restTurn());
    }

    /** Slow idle sway around HUNCH, plus the grip fidget or the resting clench. */
    private void swayPose(float[] goal, Level world) {
        // All three sways share one per-block offset. The periods 97, 61 and 143 share no factor,
        // so the combined motion repeats only every 846131 ticks.
        long t = world.getGameTime() + phaseTicks(SWAY_P_TURN);
        float a = net.minecraft.util.Mth.sin((t % SWAY_P_ARM) / (float) SWAY_P_ARM * TAU);
        float w = net.minecraft.util.Mth.sin((t % SWAY_P_WRIST) / (float) SWAY_P_WRIST * TAU);
        float y = net.minecraft.util.Mth.sin((t % SWAY_P_TURN) / (float) SWAY_P_TURN * TAU);
        pose(goal, POSE_HUNCH, SWAY_TURN * y, 0f);
        goal[J_LOWER] += SWAY_LOWER * a;
        // Upper moves opposite to lower on the same wave.
        goal[J_UPPER] -= SWAY_UPPER * a;
        goal[J_WRIST] += SWAY_WRIST * w;
        long f = world.getGameTime() + phaseTicks(FIDGET_P);
        float u = (f % FIDGET_P) / (float) FIDGET_P;
        // The fidget runs for the first 18% of each 307-tick period (FIDGET_TICKS = ceil(55.26) =
        // 56). The clench is only tried outside it.
        if (u < FIDGET_DUTY) {
            // A few grip sways at the start of the fidget period.
            float k = u / FIDGET_DUTY;
            goal[J_CLAW] += FIDGET_OPEN * net.minecraft.util.Mth.sin(k * TAU * FIDGET_BEATS);
        } else {
            goal[J_CLAW] -= CLENCH_CLOSE * clench(world);
        }
    }

    /** Camera watch pose: lower, upper, wrist. */
    private static final float[] POSE_WATCH = {-2f, 34f, 16f};
    /** Wrist sway of the camera: amplitude in degrees and period in ticks. */
    private static final float CAM_SWAY = 1.6f;
    private static final int CAM_SWAY_P = 113;
    /** Recording tally light: a red puff for 6 of every 40 ticks. */
    private static final int TALLY_PERIOD = 40;
    private static final int TALLY_ON = 6;
    private static final DustParticleOptions TALLY_DUST = new DustParticleOptions(
        new Vector3f(1f, 0.16f, 0.13f), 0.7f);

    // =====================================================================
    //  gesture clock
    // =====================================================================

    private int sweepTicks() {
        return fast ? SWEEP_FAST : SWEEP_NORMAL;
    }

    /**
     * Per-block offset into a period. Server and client both use it, so a block runs the same
     * clock on both sides.
     */
    private long phaseTicks(int period) {
        return (long)(SentryTurretBlockEntity.phase(worldPosition) * period);
    }

    public float renderJoint(int i, float tickDelta) {
        // Linear blend between the last and current tick angles.
        return prevJoint[i] + (joint[i] - prevJoint[i]) * tickDelta;
    }

    public int variant() {
        // Any other block falls back to variant 0.
        return getBlockState().getBlock() instanceof ServoArmBlock d ? d.variant : 0;
    }

    /** Camera sweep half-width, degrees. */
    private static final float CAM_PAN = 62f;
    /** Ticks per full camera sweep. */
    private static final int CAM_PERIOD = 320;
    /** Sweep overdrive: the pan saturates and holds at each end. */
    private static final float CAM_DWELL = 1.34f;
    /** Tool chosen by the player; {@link #TOOL_NONE} shows none. */
    private int toolOverride = TOOL_NONE;

    public int toolOverride() { return toolOverride; }

    /** Cycles none -> extinguisher -> camera -> mop -> none. Returns the new tool. */
    public int cycleTool() {
        // Four tools, 0..3, in constant order; loading clamps to the same range.
        toolOverride = (toolOverride + 1) % 4;
        setChanged();
        sync();
        return toolOverride;
    }

    /** The tool in the claw right now: a task's own tool while it runs,
     *  otherwise the chosen tool, otherwise the camera on a camera. */
    public int heldTool() {
        // Precedence: OFF shows nothing, then a running task's tool, then the player's choice,
        // then the camera default.
        if (mode == MODE_OFF) return TOOL_NONE;
        boolean busy = taskTimer > 0;
        if (busy && taskKind == TASK_FIRE) return TOOL_EXT;
        if (busy && taskKind == TASK_CLEAN) return TOOL_MOP;
        if (toolOverride != TOOL_NONE) return toolOverride;
        return isCamera() ? TOOL_CAM : TOOL_NONE;
    }

    public int mode() {
        return mode;
    }

    public boolean isWorking() {
        return working;
    }

    public boolean isFast() {
        return fast;
    }

    public boolean soundOn() {
        return soundOn;
    }

    public int workPhase() {
        return phase;
    }

    /** Cycles the mode, resets scanning, and pushes to clients. Returns the new mode. */
    public int cycleMode() {
        // Clearing working stops sorting at once. The scan reset makes the next server tick
        // recount stations and recompute working.
        mode = (mode + 1) % MODES;
        scan = 0;
        working = false;
        sync();
        return mode;
    }

    /** Applies all settings at once. */
    public void applyConfig(int newMode, boolean newFast, boolean newSound) {
        mode = net.minecraft.util.Mth.clamp(newMode, 0, MODES - 1);
        fast = newFast;
        soundOn = newSound;
        scan = 0;
        working = false;
        sync();
    }

    /** Status line: the mode, then the running duty or the duties it is armed for. */
    public net.minecraft.network.chat.Component statusText() {
        var t = switch (mode) {
            case MODE_SORT -> stations >= STATIONS_REQUIRED
                ? net.minecraft.network.chat.Component.translatable(
                "vectoritems.servo_arm.status.sort_working", stations, phase)
                : net.minecraft.network.chat.Component.translatable(
                "vectoritems.servo_arm.status.sort_idle", STATIONS_REQUIRED);
            case MODE_GREET -> net.minecraft.network.chat.Component.translatable(
                "vectoritems.servo_arm.status.greet");
            case MODE_OFF -> net.minecraft.network.chat.Component.translatable(
                "vectoritems.servo_arm.status.off");
            default -> net.minecraft.network.chat.Component.translatable(
                "vectoritems.servo_arm.status.idle");
        };
        if (mode == MODE_OFF) return t;
        // A running task replaces the list of armed duties.
        if (taskTicks > 0 && taskKind != TASK_NONE) {
            return t.append(net.minecraft.network.chat.Component.translatable(taskKind == TASK_FIRE
                ? "vectoritems.servo_arm.duty.fire" : "vectoritems.servo_arm.duty.clean"));
        }
        t.append(net.minecraft.network.chat.Component.translatable(
            "vectoritems.servo_arm.duty.armed"));
        // Mopping is listed only with at least one station, as cleanDuty requires.
        if (stations > 0) t.append(net.minecraft.network.chat.Component.translatable(
            "vectoritems.servo_arm.duty.mop"));
        return t;
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 2 sends the change to clients. getUpdateTag carries the full saved data, so
            // loadAdditional also runs on the client.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    // ---- network + persistence -------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        nbt.putInt("CamMode", camMode);
        nbt.putBoolean("CamFix", hasCamFix);
        nbt.putFloat("CamFixYaw", camFixYaw);
        nbt.putFloat("CamFixPitch", camFixPitch);
        nbt.putInt("Tool", toolOverride);
        nbt.putBoolean("Rec", rec);
        nbt.putInt("Mode", mode);
        nbt.putInt("Phase", phase);
        nbt.putBoolean("Working", working);
        nbt.putBoolean("Fast", fast);
        nbt.putBoolean("Sound", soundOn);
        nbt.putInt("Carry", carryId);
        nbt.putInt("Src", srcDir);
        nbt.putInt("Dst", dstDir);
        nbt.putInt("TKind", taskKind);
        nbt.putInt("TPack", taskPacked);
        nbt.putInt("TSeq", taskSeq);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        // Mode is only replaced when present. The other fields fall back to zero or false when
        // absent, except Sound, Src and Dst.
        if (nbt.contains("Mode")) mode = net.minecraft.util.Mth.clamp(nbt.getInt("Mode"), 0, MODES - 1);
        if (nbt.contains("Phase")) phase = nbt.getInt("Phase");
        working = nbt.getBoolean("Working");
        fast = nbt.getBoolean("Fast");
        camMode = net.minecraft.util.Mth.clamp(nbt.getInt("CamMode"), 0, CAM_MODES - 1);
        hasCamFix = nbt.getBoolean("CamFix");
        camFixYaw = net.minecraft.util.Mth.wrapDegrees(nbt.getFloat("CamFixYaw"));
        camFixPitch = nbt.getFloat("CamFixPitch");
        rec = nbt.getBoolean("Rec");
        carryId = nbt.getInt("Carry");
        toolOverride = net.minecraft.util.Mth.clamp(nbt.getInt("Tool"), TOOL_NONE, TOOL_MOP);
        soundOn = !nbt.contains("Sound") || nbt.getBoolean("Sound"); // absent = default on
        // 0x7FFF is the largest value packOff produces.
        srcDir = nbt.contains("Src") ? net.minecraft.util.Mth.clamp(nbt.getInt("Src"), -1, 0x7FFF) : -1;
        dstDir = nbt.contains("Dst") ? net.minecraft.util.Mth.clamp(nbt.getInt("Dst"), -1, 0x7FFF) : -1;
        // seqSeen is false only for the first load of this object, so a task already in the saved
        // data is not replayed. Later updates that carry a new sequence restart the pose.
        int seq = nbt.contains("TSeq") ? nbt.getInt("TSeq") : 0;
        taskKind = nbt.contains("TKind") ? net.minecraft.util.Mth.clamp(nbt.getInt("TKind"), TASK_NONE, TASK_CLEAN) : TASK_NONE;
        taskPacked = nbt.getInt("TPack");
        // A changed task sequence starts the task pose; the first load only
        // records the sequence.
        if (seqSeen && seq != taskSeq) taskTimer = taskPoseTicks(taskKind);
        seqSeen = true;
        taskSeq = seq;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Clients receive every saved field, including the task sequence that loadAdditional
        // watches.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // =====================================================================
    //  camera
    // =====================================================================

    /** Sweeps back and forth and watches nearby players. */
    public static final int CAM_SWEEP = 0;
    /** Holds the stored aim. */
    public static final int CAM_FIXED = 1;
    /** Follows the nearest player within a wider range and keeps the last heading. */
    public static final int CAM_TRACK = 2;
    public static final int CAM_MODES = 3;

    public boolean isCamera() {
        return variant() == ServoArmBlock.V_U || toolOverride == TOOL_CAM;
    }

    /** Camera mode: sweep -> fixed -> track. */
    private int camMode = CAM_SWEEP;
    private float trackYaw;
    private boolean hasTrack;
    /** Whether the camera is recording (shows the tally light). */
    private boolean rec;
    private float camFixYaw;
    private float camFixPitch;
    private boolean hasCamFix;

    public int camMode() {
        return camMode;
    }

    public int cycleCamMode() {
        camMode = (camMode + 1) % CAM_MODES;
        setChanged();
        sync();
        return camMode;
    }

    /** Whether a fixed aim has been stored. */
    public boolean hasCamFix() {
        return hasCamFix;
    }

    /** The stored fixed aim, in world degrees. */
    public float camFixYaw() { return camFixYaw; }
    public float camFixPitch() { return camFixPitch; }

    /** Stores a fixed aim in world space, pitch clamped to the reachable range. */
    public void aimCamFix(float worldYaw, float worldPitch) {
        camFixYaw = net.minecraft.util.Mth.wrapDegrees(worldYaw);
        camFixPitch = net.minecraft.util.Mth.clamp(worldPitch, camPitchMin(), camPitchMax());
        hasCamFix = true;
    }

    /** Stores a fixed aim and syncs it. */
    public void applyCamFix(float worldYaw, float worldPitch) {
        aimCamFix(worldYaw, worldPitch);
        setChanged();
        sync();
    }

    public float camPitchLimitMin() { return camPitchMin(); }
    public float camPitchLimitMax() { return camPitchMax(); }

    /**
     * Inverse of gaze's wrist formula at the WATCH lift limits. Variant 0 gives 54 + 32 - 20 - 90
     * = -24 up to 54 + 32 + 16 - 90 = 12 degrees. Variant 1, with a rest sum of 62, gives -16..20.
     */
    private float camPitchMin() { return wristPitch(POSE_WATCH[2] + (GAZE_LIFT_MIN - POSE_HUNCH[2])); }
    private float camPitchMax() { return wristPitch(POSE_WATCH[2] + (GAZE_LIFT_MAX - POSE_HUNCH[2])); }
    private float wristPitch(float w) {
        return restSum() + POSE_WATCH[0] + POSE_WATCH[1] + w - 90f;
    }

    public boolean toggleRec() {
        rec = !rec;
        setChanged();
        sync();
        return rec;
    }

    public boolean recording() {
        return isCamera() && mode != MODE_OFF && rec;
    }

    /** The lens heading in world degrees. */
    public float camWorldYaw(float tickDelta) {
        float face = getBlockState().getValue(ServoArmBlock.FACING).toYRot();
        return net.minecraft.util.Mth.wrapDegrees(
            face - renderJoint(J_TURN, tickDelta) - restTurn());
    }

    public float camWorldPitch(float tickDelta) {
        return restSum()
            + renderJoint(J_LOWER, tickDelta)
            + renderJoint(J_UPPER, tickDelta)
            + renderJoint(J_WRIST, tickDelta) - 90f;
    }

    /** World position of the lens: forward kinematics through all three
     *  joints and the turn. */
    public net.minecraft.world.phys.Vec3 camLensPos(float tickDelta) {
        int v = variant();
        if (v < 0 || v >= RIG_CAM_Y.length) v = 0;
        // Same chain as nozzle(), but from the off-axis lens point and with interpolated joints.
        // Each call returns a new vector.
        double y = RIG_CAM_Y[v], z = RIG_CAM_Z[v];
        for (int i = 0; i < 3; i++) {
            double piv, deg;
            switch (i) {
                case 0 -> { piv = RIG_PIVOT_WRIST[v]; deg = RIG_REST_WRIST[v] + renderJoint(J_WRIST, tickDelta); }
                case 1 -> { piv = RIG_PIVOT_UPPER[v]; deg = RIG_REST_UPPER[v] + renderJoint(J_UPPER, tickDelta); }
                default -> { piv = RIG_PIVOT_LOWER[v]; deg = RIG_REST_LOWER[v] + renderJoint(J_LOWER, tickDelta); }
            }
            double a = Math.toRadians(deg), c = Math.cos(a), s = Math.sin(a);
            double h = y - piv;
            y = piv + h * c - z * s;
            z = h * s + z * c;
        }
        double w = Math.toRadians(RIG_REST_TURN[v] + renderJoint(J_TURN, tickDelta)
            - getBlockState().getValue(ServoArmBlock.FACING).toYRot());
        return new net.minecraft.world.phys.Vec3(
            worldPosition.getX() + 0.5 + z * RIG * Math.sin(w),
            worldPosition.getY() + y * RIG,
            worldPosition.getZ() + 0.5 + z * RIG * Math.cos(w));
    }

    /** Unit vector along the lens direction. */
    public net.minecraft.world.phys.Vec3 camAxis(float tickDelta) {
        double yr = Math.toRadians(camWorldYaw(tickDelta));
        double pr = Math.toRadians(camWorldPitch(tickDelta));
        double cp = Math.cos(pr);
        // Yaw and pitch to a unit vector in the game's convention, where positive pitch points
        // down.
        return new net.minecraft.world.phys.Vec3(-Math.sin(yr) * cp, -Math.sin(pr), Math.cos(yr) * cp);
    }

    private void camPose(float[] goal, Level world) {
        long t = world.getGameTime() + phaseTicks(CAM_PERIOD);
        float u = (t % CAM_PERIOD) / (float) CAM_PERIOD;
        // Triangle wave: -1 at u = 0, +1 at u = 0.5, and back to -1 at u = 1.
        float tri = u < 0.5f ? u * 4f - 1f : 3f - u * 4f; // -1 ... +1
        // Scaling by CAM_DWELL before the clamp holds the pan at ±CAM_PAN wherever |tri| ≥ 1/1.34
        // ≈ 0.746. That is about 12.7% of the period, roughly 41 of 320 ticks, around each end.
        float pan = camMode == CAM_FIXED
            ? 0f
            : CAM_PAN * net.minecraft.util.Mth.clamp(tri * CAM_DWELL, -1f, 1f);
        pose(goal, POSE_WATCH, pan, 0f);
        // Fixed: turn to the stored world aim, taking the block's facing into account.
        if (camMode == CAM_FIXED && hasCamFix) {
            float face = getBlockState().getValue(ServoArmBlock.FACING).toYRot();
            float want = net.minecraft.util.Mth.wrapDegrees(face - restTurn() - camFixYaw);
            // Adds the shortest wrapped difference to the current turn. The goal can leave
            // -180..180, but the joint never swings the long way round.
            goal[J_TURN] = joint[J_TURN] + net.minecraft.util.Mth.wrapDegrees(want - joint[J_TURN]);
            // Inverse of wristPitch: this is the wrist that puts the lens at the stored pitch.
            goal[J_WRIST] = net.minecraft.util.Mth.clamp(camFixPitch, camPitchMin(), camPitchMax())
                + 90f - restSum() - POSE_WATCH[0] - POSE_WATCH[1];
        }
        // Sweep and track watch the nearest player; track keeps its last heading.
        boolean watching = false;
        if (camMode != CAM_FIXED) {
            // Track looks twice as far as sweep (48 vs 24 blocks).
            double range = camMode == CAM_TRACK ? CAM_TRACK_RANGE : CAM_SWEEP_RANGE;
            Player p = world.getNearestPlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5, range, false);
            if (p != null) {
                gaze(goal, p, POSE_WATCH);
                goal[J_CLAW] = 0f;
                watching = true;
                // The heading is remembered, so track can hold it once nobody is in range; sweep
                // instead falls back to the pan.
                trackYaw = goal[J_TURN];
                hasTrack = true;
            } else if (camMode == CAM_TRACK && hasTrack) {
                goal[J_TURN] = trackYaw;
                goal[J_CLAW] = 0f;
                watching = true;
            }
        }
        // Idle acts only while sweeping with nobody to watch.
        if (camMode == CAM_SWEEP && !watching) {
            long slice = ServoArmIdle.slice(worldPosition, world.getGameTime(), 1);
            int act = ServoArmIdle.act(slice);
            if (act != -1) {
                ServoArmIdle.applyCam(goal, act, ServoArmIdle.progress(slice), ServoArmIdle.seed(slice));
            }
        }
        // A slow wrist sway, except when holding a fixed aim.
        if (camMode != CAM_FIXED) {
            long s = world.getGameTime() + phaseTicks(CAM_SWAY_P);
            goal[J_WRIST] += CAM_SWAY * net.minecraft.util.Mth.sin(
                (s % CAM_SWAY_P) / (float) CAM_SWAY_P * TAU);
        }
        tally(world);
    }

    /** Red tally puff above the base while recording. */
    private void tally(Level world) {
        // A puff on the first 6 of every 40 ticks while recording.
        if (!recording() || world.getGameTime() % TALLY_PERIOD >= TALLY_ON) return;
        world.addParticle(TALLY_DUST, worldPosition.getX() + 0.5,
            worldPosition.getY() + HEAD_Y, worldPosition.getZ() + 0.5, 0, 0, 0);
    }
}
