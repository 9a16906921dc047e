/*
 * Turns a sign block into a live readout of its surroundings. The server sweeps a 9×9 area around
 * it, at most nine blocks tall, plus nearby animals, once per poll period and only while a player
 * is near. One Sweep pass tallies crops and farmland, water, containers, furnace-type blocks,
 * brewing stands and enchanting tables, and animals. Each build method turns those tallies into a
 * Probe for one context. refresh picks a probe, either the forced lock or the nearest qualified
 * one, and copies it into the instance fields. When anything shown has changed, sync sends the
 * fields, serialised by saveAdditional, to clients. surveyAll runs the same sweep and builders
 * without changing any state.
 */
package technologies.next.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HoloSignBlockEntity extends BlockEntity {

    /**
     * On the client, eatBlock asks this function for furnace and container contents by position;
     * while it is null, client sweeps count furnaces without their contents and skip containers
     * entirely.
     */
    public static Function<BlockPos, StorageSummary> CLIENT_VIEW = null;

    /**
     * Context ids double as indices into the probe arrays built in refresh and surveyAll and into
     * CTX_NAMES. Ambient has no builder; it is what is shown when nothing is chosen.
     */
    public static final int CTX_AMBIENT   = 0;
    public static final int CTX_CROP      = 1;
    public static final int CTX_HYDRO     = 2;
    public static final int CTX_STORAGE   = 3;
    public static final int CTX_SMELT     = 4;
    public static final int CTX_LIVESTOCK = 5;
    public static final int CTX_ARCANE    = 6;
    public static final int CTX_COUNT     = 7;

    /**
     * Indexed by context id, so the order must match the constants above.
     */
    public static final String[] CTX_NAMES = {
        "AMBIENT", "CROP", "HYDRO", "STORAGE", "SMELT", "LIVESTOCK", "ARCANE"
    };

    /**
     * POLL is both the tick gap between sweeps and the modulus phase reduces into.
     */
    private static final int    POLL         = 20;
    /**
     * Half-size of the block sweep on every axis, so 9 by 9 columns; collect's column index and
     * the 81-entry column array assume this value.
     */
    private static final int    RADIUS       = 4;
    /**
     * The animal search box is the sign's own block inflated by this on every side, giving a
     * 13-block cube.
     */
    private static final int    ANIMAL_RADIUS = 6;
    private static final double WATCH        = 32.0;
    /**
     * Thresholds the build methods use to mark their probe as qualified for automatic choice.
     */
    private static final int    MIN_PLANTS   = 3;
    private static final int    MIN_SPRINGS  = 5;
    private static final int    MIN_BOXES    = 2;
    private static final int    MIN_HEADS    = 4;

    /**
     * Display state replaced as a whole by refresh and round-tripped through NBT; what valueA to
     * valueD mean depends on ctx.
     */
    private int ctx       = CTX_AMBIENT;
    private int pct;
    private int valueA;
    private int valueB;
    private int valueC;
    private int valueD;
    /**
     * Packed offset of the chosen probe's position, five bits per axis as built by pack, or -1
     * when the context has no position.
     */
    private int srcOff    = -1;

    /**
     * Up to three ranked names with their counts; an empty name with count 0 marks an unused slot.
     */
    private final String[] tops = {"", "", ""};
    private final int[]    topN = new int[3];

    /**
     * -1 lets refresh choose the context itself; 0 to 6 forces that context even when its probe
     * did not qualify.
     */
    private int lock      = -1;

    public HoloSignBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.HOLO_SIGN_BE, pos, state);
    }

    // ── Getters ────────────────────────────────────────────────────────────

    public int context() { return ctx; }
    /**
     * The readings behind pct depend on the context, as set in the build methods below.
     */
    public int percent() { return pct; }
    /**
     * Per context A to D are: crop ripe, plants, plots, ETA minutes or a negative code; hydro
     * sources, flowing blocks, flow direction or -1, deepest column; storage items, boxes, used
     * slots, slots; smelt lit, furnaces, fuel seconds, cooked output; livestock animals,
     * breedable, young, species; arcane shelf power, stands, tables, powder.
     */
    public int va() { return valueA; }
    public int vb() { return valueB; }
    public int vc() { return valueC; }
    public int vd() { return valueD; }

    /**
     * Reverses pack. For example, srcOff 18932 holds the fields 18, 15 and 20, which after
     * subtracting 16 give the offset (2, -1, 4) from the sign.
     */
    public BlockPos source() {
        if (srcOff < 0) return null;

        return worldPosition.offset(
                ((srcOff >> 10) & 31) - 16,
                ((srcOff >>  5) & 31) - 16,
                 (srcOff        & 31) - 16);
    }

    /**
     * Out-of-range indices read as an empty slot rather than throwing.
     */
    public String top(int i) { return i >= 0 && i < 3 ? tops[i] : ""; }
    public int topCount(int i) { return i >= 0 && i < 3 ? topN[i] : 0; }
    public int locked() { return lock; }

    /**
     * Folds every displayed field and the lock into one int with the usual 31 multiplier, so equal
     * display states give equal values.
     */
    public int signature() {
        int h = ctx;
        h = h * 31 + pct;
        h = h * 31 + valueA;
        h = h * 31 + valueB;
        h = h * 31 + valueC;
        h = h * 31 + valueD;
        h = h * 31 + srcOff;
        h = h * 31 + lock;

        for (int i = 0; i < 3; i++) {
            h = h * 31 + tops[i].hashCode();
            h = h * 31 + topN[i];
        }

        return h;
    }

    // ── Setters ────────────────────────────────────────────────────────────

    public void cycleContext() {
        // Steps the lock through -1, 0, 1 … 6 and back to -1. For example, a lock of 6 becomes 7,
        // which is at least CTX_COUNT, so it wraps to -1.
        lock = lock + 1 >= CTX_COUNT ? -1 : lock + 1;
        // Only the server sweeps here, so the new lock shows at once rather than at the next poll;
        // on the client sync only marks the entity changed.
        if (level != null && !level.isClientSide) refresh(level, worldPosition);
        sync();
    }

    public void resetContext() {
        // Already automatic: returning early avoids a needless sweep and client update.
        if (lock == -1) return;
        lock = -1;
        if (level != null && !level.isClientSide) refresh(level, worldPosition);
        sync();
    }

    // ── Tick ───────────────────────────────────────────────────────────────

    public static void serverTick(Level world, BlockPos pos, BlockState state, HoloSignBlockEntity be) {
        // Each sign polls on its own tick slot. With a phase of 7, floorMod(t + 7, 20) is 0 when
        // the game time t leaves remainder 13 on division by 20.
        if (Math.floorMod(world.getGameTime() + phase(pos), POLL) != 0) return;
        // Skips the sweep unless a living player is within 32 blocks of the block centre.
        if (!world.hasNearbyAlivePlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, WATCH)) return;
        // Clients are only updated when refresh reports a visible change.
        if (be.refresh(world, pos)) be.sync();
    }

    /**
     * Returns true when any displayed field differs from its value before the sweep; the lock is
     * not compared, because the callers that change it sync anyway.
     */
    private boolean refresh(Level level, BlockPos at) {
        int was = ctx;
        int wasPct  = pct;
        int wasA = valueA;
        int wasB = valueB;
        int wasC = valueC;
        int wasD = valueD;
        int wasS = srcOff;
        // Copies are taken because tops and topN are overwritten in place below.
        String[] wasTop = { tops[0], tops[1], tops[2] };
        int[] wasN = { topN[0], topN[1], topN[2] };

        Sweep sweep = collect(level, at);

        // Slot 0, ambient, stays null, so the automatic loop starts at 1.
        Probe[] all = new Probe[CTX_COUNT];
        all[CTX_CROP]      = buildCrop(level, sweep);
        all[CTX_HYDRO]     = buildHydro(sweep);
        all[CTX_STORAGE]   = buildStorage(sweep);
        all[CTX_SMELT]     = buildSmelt(sweep);
        all[CTX_LIVESTOCK] = buildLivestock(sweep);
        all[CTX_ARCANE]    = buildArcane(level, sweep);

        Probe chosen;
        if (lock >= 0) {
            // A forced context is shown even when unqualified. If the sweep found nothing for it,
            // or the lock is ambient, a blank Probe gives zero values and no source.
            chosen = lock == CTX_AMBIENT ? null : all[lock];
            if (chosen == null) chosen = new Probe(lock);
        } else {
            chosen = null;
            // Automatic mode uses only qualified probes. The smallest nearSq wins, and values
            // within 1e-6 count as a tie that the higher volatility breaks. For example, storage
            // and smelting both at 4.0 resolve to smelting, rank 6 over rank 1.
            for (int i = 1; i < CTX_COUNT; i++) {
                Probe probe = all[i];
                if (probe == null || !probe.qualified) continue;

                if (chosen == null
                        || probe.nearSq < chosen.nearSq - 1.0e-6
                        || (Math.abs(probe.nearSq - chosen.nearSq) <= 1.0e-6
                                && volatility(probe.ctx) > volatility(chosen.ctx))) {
                    chosen = probe;
                }
            }
        }

        // Nothing qualified, or in locked mode no probe: fall back to ambient with every field
        // cleared.
        if (chosen == null) {
            ctx   = CTX_AMBIENT;
            pct   = 0;
            valueA = valueB = valueC = valueD = 0;
            srcOff = -1;

            for (int i = 0; i < 3; i++) {
                tops[i] = "";
                topN[i] = 0;
            }
        } else {
            ctx   = chosen.ctx;
            pct   = chosen.pct;
            valueA = chosen.valueA;
            valueB = chosen.valueB;
            valueC = chosen.valueC;
            valueD = chosen.valueD;
            // Livestock probes carry no position, so their source stays -1.
            srcOff = chosen.at == null ? -1 : pack(at, chosen.at);

            for (int i = 0; i < 3; i++) {
                tops[i] = chosen.tops[i];
                topN[i] = chosen.topN[i];
            }
        }

        boolean moved = was != ctx
                || wasPct  != pct
                || wasA != valueA
                || wasB != valueB
                || wasC != valueC
                || wasD != valueD
                || wasS != srcOff;

        // Compares the ranked names only while no scalar field has changed, and stops at the first
        // difference.
        for (int i = 0; !moved && i < 3; i++) {
            moved = !wasTop[i].equals(tops[i]) || wasN[i] != topN[i];
        }

        return moved;
    }

    /**
     * Tie-break rank for refresh when two qualified probes are equally near; higher wins. Ambient
     * and unknown ids get 0.
     */
    private static int volatility(int ctx) {
        return switch (ctx) {
            case CTX_CROP -> 4;
            case CTX_HYDRO -> 2;
            case CTX_STORAGE -> 1;
            case CTX_SMELT -> 6;
            case CTX_LIVESTOCK -> 3;
            case CTX_ARCANE -> 5;
            default -> 0;
        };
    }

    // ── Collection ─────────────────────────────────────────────────────────

    private static final class Probe {
        private final int ctx;
        private boolean qualified;
        private int pct, valueA, valueB, valueC, valueD;
        private BlockPos at;
        private double   nearSq = Double.MAX_VALUE;
        private final String[] tops = {"", "", ""};
        private final int[] topN = new int[3];

        private Probe(int ctx) {
            this.ctx = ctx;
        }
    }

    /**
     * Accumulator filled by a single collect pass and read by every build method. The maps and the
     * counted set are created lazily and stay null when nothing of that kind was seen; each
     * distance starts at MAX_VALUE so the first hit always wins.
     */
    private static final class Sweep {
        // Crop and field.
        private int     plots;
        private int     plants;
        private int     ripe;
        /**
         * ageAcc sums each plant's growth percent, stepsAcc its remaining age steps and moistAcc
         * each plot's moisture percent; buildCrop divides them by the counts.
         */
        private long    ageAcc;
        private long    stepsAcc;
        private long    moistAcc;
        private BlockPos cropAt;
        private Block   cropBlock;
        private double  cropSq = Double.MAX_VALUE;
        /**
         * fieldSq is the nearest farmland or plant and drives the choice; cropSq belongs to
         * cropAt, the position shown.
         */
        private double  fieldSq = Double.MAX_VALUE;

        // Hydro and basement depth.
        private int springs;
        private int flows;
        private int adjacent;
        private BlockPos waterAt;
        private double   waterSq = Double.MAX_VALUE;
        private Direction flow;
        private int deepest;           // tallest water column seen
        // 81 columns, index = (dx + 4) * 9 + (dz + 4).
        private final int[] column = new int[81];

        // Storage and items.
        private int boxes;
        private int slots;
        private int usedSlots;
        private long items;
        /**
         * Sum of per-stack fullness fractions, later averaged over all slots, empty ones included.
         */
        private double fill;
        private BlockPos boxAt;
        private double   boxSq = Double.MAX_VALUE;
        /**
         * Item totals merged across every read container, later ranked by rankTop.
         */
        private Map<Item, Integer> tally;

        // Containers already counted, both halves of a double chest included.
        private Set<BlockPos> counted;

        // Smelting.
        private int kilns;
        private int lit;
        private int cookIn;
        private int cookOut;
        private long fuelTicks;
        private BlockPos kilnAt;
        private double   kilnSq = Double.MAX_VALUE;

        // Arcane.
        private int stands;
        private int tables;
        private int bottles;
        private int powder;
        private BlockPos arcaneAt;
        private double   arcaneSq = Double.MAX_VALUE;
        // First enchanting table seen, the origin for the bookshelf count.
        private BlockPos tableAt;

        // Livestock.
        private int heads;
        private int breedable;
        private int calves;
        private double   headSq = Double.MAX_VALUE;
        private Map<EntityType<?>, Integer> herd;
    }

    /**
     * Sweeps every non-air block in the loaded columns, then records the deepest water column and
     * adds the animals.
     */
    private static Sweep collect(Level level, BlockPos center) {
        Sweep sweep = new Sweep();

        // The vertical range is clamped to the build limits, so a sign two blocks above the floor
        // scans only from the floor upward.
        int lo = Math.max(level.getMinBuildHeight(),      center.getY() - RADIUS);
        int hi = Math.min(level.getMaxBuildHeight() - 1,  center.getY() + RADIUS);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        ChunkSource chunks = level.getChunkSource();

        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                // Columns in chunks that are not loaded are skipped, so the sweep never loads
                // chunks.
                if (!chunks.hasChunk(x >> 4, z >> 4)) continue;

                // Flattens the column to 0..80. For example, dx = -4, dz = -4 gives 0; dx = 0, dz
                // = 0 gives 40; dx = 4, dz = 4 gives 80.
                int col = (dx + RADIUS) * (RADIUS * 2 + 1) + (dz + RADIUS);
                for (int y = lo; y <= hi; y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;

                    // Squared distance from the sign's low corner to the block's centre.
                    double sq = center.distToLowCornerSqr(x + 0.5, y + 0.5, z + 0.5);
                    eatBlock(level, center, pos, state, sq, col, sweep);
                }
            }
        }

        // Largest count of water blocks found in any single column of the scanned slice.
        sweep.deepest = 0;
        for (int c : sweep.column) sweep.deepest = Math.max(sweep.deepest, c);

        eatAnimals(level, center, sweep);
        return sweep;
    }

    /**
     * Water, farmland and plant checks fall through, so one block can feed several tallies.
     * Furnaces, brewing stands and enchanting tables return early and never reach the container
     * code.
     */
    private static void eatBlock(Level level, BlockPos center, BlockPos.MutableBlockPos pos,
                                 BlockState state, double sq, int col, Sweep sweep) {
        // ── Water columns. Every water block, source or flowing, lands in its column.
        FluidState fluidState = state.getFluidState();
        if (!fluidState.isEmpty() && fluidState.is(FluidTags.WATER)) {
            // Source blocks count as springs and all others as flows. The flow direction comes
            // from the first flowing block with a horizontal push, snapped to the nearest
            // horizontal direction.
            if (fluidState.isSource()) sweep.springs++;
            else {
                sweep.flows++;
                if (sweep.flow == null) {
                    Vec3 flowVec = fluidState.getFlow(level, pos);
                    if (flowVec.horizontalDistanceSqr() > 1.0e-6) {
                        sweep.flow = Direction.getNearest(flowVec.x, 0, flowVec.z);
                    }
                }
            }

            ++sweep.column[col];
            if (sq < sweep.waterSq) { sweep.waterSq = sq; sweep.waterAt = pos.immutable(); }
            // Water touching one of the sign's six faces is enough for hydro to qualify.
            if (center.distManhattan(pos) == 1) sweep.adjacent++;
        }

        // ── Farmland plots, moisture scaled to a percent.
        if (state.getBlock() instanceof FarmBlock) {
            sweep.plots++;
            // Moisture 0..7 becomes a percent with integer division: 7 gives 100 and 3 gives 42.
            sweep.moistAcc += state.getValue(FarmBlock.MOISTURE) * 100L / 7L;
            sweep.fieldSq   = Math.min(sweep.fieldSq, sq);
            // Farmland claims the shown position only until some plant has been seen; after that
            // only plants replace it.
            if (sweep.cropBlock == null && sq < sweep.cropSq) {
                sweep.cropSq = sq;
                sweep.cropAt = pos.immutable();
            }
        }

        // ── Growing plants: anything with an age.
        int[] age = ageOf(state);
        if (age != null) {
            sweep.plants++;
            sweep.fieldSq = Math.min(sweep.fieldSq, sq);
            // Age is clamped to the maximum. For example, age 3 of 7 adds 300 / 7 = 42 percent and
            // four remaining steps; a maximum of zero or less counts as fully grown.
            int cur = Math.min(age[0], age[1]);
            sweep.ageAcc   += age[1] <= 0 ? 100 : cur * 100L / age[1];
            sweep.stepsAcc += Math.max(0, age[1] - cur);
            if (cur >= age[1]) sweep.ripe++;

            // The nearest plant wins, crop or not.
            if (sweep.cropBlock == null || sq < sweep.cropSq) {
                sweep.cropSq = sq;
                sweep.cropAt = pos.immutable();
                sweep.cropBlock = state.getBlock();
            }
        }

        // Furnaces, smokers and blast furnaces share one branch and are
        // counted apart from containers.
        if (state.getBlock() instanceof AbstractFurnaceBlock
                && level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace) {
            // LIT is checked before it is read because not every block in this family need carry
            // it.
            sweep.kilns++;
            if (state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)) {
                sweep.lit++;
            }

            // The client reads the synced view; the server reads the slots directly.
            StorageSummary furnaceView = level.isClientSide && CLIENT_VIEW != null
                    ? CLIENT_VIEW.apply(pos.immutable())
                    : null;
            if (furnaceView != null) {
                sweep.cookIn   += furnaceView.cookIn();
                sweep.cookOut  += furnaceView.cookOut();
                sweep.fuelTicks += furnaceView.fuelTicks();
            } else if (!level.isClientSide) {
                sweep.cookIn   += furnace.getItem(0).getCount();
                sweep.cookOut  += furnace.getItem(2).getCount();
                sweep.fuelTicks += fuelTicks(furnace.getItem(1));
            }
            if (sq < sweep.kilnSq) { sweep.kilnSq = sq; sweep.kilnAt = pos.immutable(); }
            return;
        }

        // ── Arcane blocks. Brewing stands and enchanting tables share the nearest position.
        if (state.getBlock() instanceof BrewingStandBlock) {
            sweep.stands++;
            // Each filled bottle slot on a stand's block state counts once.
            for (int i = 0; i < BrewingStandBlock.HAS_BOTTLE.length; i++) {
                if (state.getValue(BrewingStandBlock.HAS_BOTTLE[i])) sweep.bottles++;
            }
            if (level.getBlockEntity(pos) instanceof BrewingStandBlockEntity brewingStand) {
                // Slot 4 is the stand's fuel slot.
                sweep.powder += brewingStand.getItem(4).getCount();
            }
            if (sq < sweep.arcaneSq) { sweep.arcaneSq = sq; sweep.arcaneAt = pos.immutable(); }
            return;
        }
        if (state.getBlock() instanceof EnchantingTableBlock) {
            sweep.tables++;
            if (sq < sweep.arcaneSq) { sweep.arcaneSq = sq; sweep.arcaneAt = pos.immutable(); }
            // The first table in sweep order is kept, not the nearest.
            if (sweep.tableAt == null) sweep.tableAt = pos.immutable();
            return;
        }

        // ── Containers. A double chest is two blocks sharing one menu; count it once.
        if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity)) return;

        BlockPos here = pos.immutable();
        if (sweep.counted == null) sweep.counted = new HashSet<>();
        // The add fails when this block was already counted, either directly or as the partner of
        // a double chest seen earlier.
        if (!sweep.counted.add(here)) return;

        // For a double chest, the partner half is marked counted too, so the pair is tallied once.
        BlockPos half = state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                ? here.relative(ChestBlock.getConnectedDirection(state))
                : null;
        if (half != null) sweep.counted.add(half);

        // The client asks the view for this block, then for its partner; a container unknown to
        // the view is not counted at all.
        if (level.isClientSide) {
            StorageSummary chestView = CLIENT_VIEW == null ? null : CLIENT_VIEW.apply(here);
            if (chestView == null && half != null && CLIENT_VIEW != null) chestView = CLIENT_VIEW.apply(half);
            if (chestView == null) return;

            sweep.boxes++;
            if (sq < sweep.boxSq) { sweep.boxSq = sq; sweep.boxAt = here; }
            // Unopened containers add to the box count and the nearest position but contribute no
            // slots.
            if (chestView.unopened()) return;

            sweep.slots += chestView.size();
            sweep.usedSlots += chestView.used();
            sweep.items += chestView.items();
            sweep.fill += chestView.fill();
            // Item ids from the view are mapped back to items so they merge with any other
            // tallies.
            for (int i = 0; i < chestView.ids().length; i++) {
                if (sweep.tally == null) sweep.tally = new HashMap<>();
                sweep.tally.merge(BuiltInRegistries.ITEM.byId(chestView.ids()[i]),
                        chestView.counts()[i], Integer::sum);
            }
            return;
        }

        // Never opened: counted, but its slots are not read.
        if (StorageSummary.unopened(level, here)
                || (half != null && StorageSummary.unopened(level, half))) {
            sweep.boxes++;
            if (sq < sweep.boxSq) { sweep.boxSq = sq; sweep.boxAt = here; }
            return;
        }

        // Chests are read through the joined double-chest container, other containers directly.
        Container box = state.getBlock() instanceof ChestBlock chest
                ? ChestBlock.getContainer(chest, state, level, here, true)
                : level.getBlockEntity(here) instanceof Container found ? found : null;
        // A null or zero-size container is neither counted nor given a position.
        if (box == null || box.getContainerSize() == 0) return;

        sweep.boxes++;
        sweep.slots += box.getContainerSize();
        if (sq < sweep.boxSq) { sweep.boxSq = sq; sweep.boxAt = here; }
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack stack = box.getItem(i);
            if (stack.isEmpty()) continue;

            sweep.usedSlots++;
            sweep.items += stack.getCount();
            // Adds the stack's share of its own maximum. For example, 32 of 64 adds 0.5; the
            // max(1, …) guards a zero maximum.
            sweep.fill  += (double) stack.getCount() / Math.max(1, stack.getMaxStackSize());
            if (sweep.tally == null) sweep.tally = new HashMap<>();
            sweep.tally.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
    }

    /**
     * Searches the 13-block cube around the sign for living animals. Young ones are counted as
     * calves; adults whose age is exactly 0 count as breedable, and the rest are counted only as
     * heads.
     */
    private static void eatAnimals(Level level, BlockPos center, Sweep sweep) {
        AABB box = new AABB(center).inflate(ANIMAL_RADIUS);
        for (Animal animal : level.getEntitiesOfClass(Animal.class, box, LivingEntity::isAlive)) {
            sweep.heads++;
            if (animal.isBaby()) sweep.calves++;
            else if (animal.getAge() == 0) sweep.breedable++;
            sweep.headSq = Math.min(sweep.headSq,
                    animal.distanceToSqr(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5));

            if (sweep.herd == null) sweep.herd = new HashMap<>();
            sweep.herd.merge(animal.getType(), 1, Integer::sum);
        }
    }

    // ── Probing ────────────────────────────────────────────────────────────

    private static Probe buildCrop(Level level, Sweep sweep) {
        // Returns null when there is neither a plant nor farmland, so the context is absent rather
        // than merely unqualified.
        if (sweep.plants == 0 && sweep.plots == 0) return null;

        Probe probe = new Probe(CTX_CROP);
        // Any farmland plot qualifies on its own; without farmland at least three plants are
        // needed.
        probe.qualified = sweep.plots >= 1 || sweep.plants >= MIN_PLANTS;
        // The average growth percent when plants exist, otherwise the average plot moisture. For
        // example, plants at 42 and 100 percent average to 71.
        probe.pct       = sweep.plants > 0
                ? (int) (sweep.ageAcc / sweep.plants)
                : sweep.plots > 0 ? (int) (sweep.moistAcc / sweep.plots) : 0;
        probe.valueA    = sweep.ripe;
        probe.valueB    = sweep.plants;
        probe.valueC    = sweep.plots;
        probe.at        = sweep.cropAt;
        // The ETA uses the average remaining steps per plant, measured at the nearest plant.
        probe.nearSq    = sweep.fieldSq;
        // ETA in minutes; -1 ripe, -2 cannot grow (too dark or no random ticks), -3 unknown.
        probe.valueD    = sweep.plants == 0
                ? -3
                : eta(level, sweep.cropAt, sweep.cropBlock, sweep.stepsAcc / (double) sweep.plants);
        return probe;
    }

    private static int eta(Level level, BlockPos cropAt, Block crop, double steps) {
        // When no steps remain, the crops are ripe. A non-CropBlock or an unknown position reports
        // unknown.
        if (steps <= 0) return -1;
        if (cropAt == null || !(crop instanceof CropBlock)) return -3;
        // Chunks around the crop must be loaded so the moisture and neighbour reads below never
        // load chunks.
        if (!loaded(level, cropAt.offset(-1, -1, -1),
                cropAt.offset(1, 1, 1))) return -3;
        // A raw light level below 9 reports that the crop cannot grow.
        if (level.getRawBrightness(cropAt, 0) < 9) return -2;

        int randomTicks = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (randomTicks <= 0) return -2;

        float factor = moisture(level, cropAt, crop);
        // Growth odds per random tick are 1 in tries. Fully moist farmland under and around a lone
        // crop gives a factor of 10, so tries = 25 / 10 truncated plus 1 = 3.
        int tries = (int) (25.0F / factor) + 1;
        // 4096 / randomTicks is the expected number of ticks between random ticks of one block.
        // With steps 4, tries 3 and randomTicks 3, that is 16384 ticks, about 13.65 minutes, which
        // rounds to 14.
        double ticks = steps * tries * (4096.0 / randomTicks);

        // Any positive estimate shows as at least one minute.
        return (int) Math.max(1, Math.round(ticks / 20.0 / 60.0));
    }

    // Mirrors the crop growth speed calculation: farmland moisture around, halved when crowded.
    private static float moisture(Level level, BlockPos pos, Block crop) {
        float factor = 1.0F;
        BlockPos under = pos.below();
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                float contribution = 0.0F;
                BlockState state = level.getBlockState(under.offset(i, 0, j));
                if (state.is(Blocks.FARMLAND)) {
                    // Moist farmland adds 3 and dry farmland adds 1; the eight neighbours then add
                    // a quarter of that. The total starts at 1, so fully moist ground gives 1 + 3
                    // + 8 × 0.75 = 10.
                    contribution = state.getValue(FarmBlock.MOISTURE) > 0 ? 3.0F : 1.0F;
                }

                if (i != 0 || j != 0) contribution /= 4.0F;
                factor += contribution;
            }
        }

        boolean ew = level.getBlockState(pos.west()).is(crop) || level.getBlockState(pos.east()).is(crop);
        boolean ns = level.getBlockState(pos.north()).is(crop) || level.getBlockState(pos.south()).is(crop);
        // The same crop on both axes halves the factor. Otherwise any diagonal neighbour halves it
        // once; the two halvings never combine.
        if (ew && ns) {
            factor /= 2.0F;
        } else {
            boolean diag = level.getBlockState(pos.offset(-1, 0, -1)).is(crop)
                    || level.getBlockState(pos.offset( 1, 0, -1)).is(crop)
                    || level.getBlockState(pos.offset(-1, 0,  1)).is(crop)
                    || level.getBlockState(pos.offset( 1, 0,  1)).is(crop);
            if (diag) factor /= 2.0F;
        }

        return factor;
    }

    private static Probe buildHydro(Sweep sweep) {
        // Hydro exists only when the slice holds water.
        if (sweep.springs == 0 && sweep.flows == 0) return null;

        Probe probe = new Probe(CTX_HYDRO);
        // Qualifies with at least five source blocks, or any water touching the sign.
        probe.qualified = sweep.springs >= MIN_SPRINGS || sweep.adjacent > 0;
        // The deepest column as a percent of the nine-block scan height. For example, a depth of 3
        // gives 300 / 9 = 33.
        probe.pct       = Math.min(100, sweep.deepest * 100 / (RADIUS * 2 + 1));
        probe.valueA    = sweep.springs;
        probe.valueB    = sweep.flows;
        probe.valueC    = sweep.flow == null ? -1 : sweep.flow.get3DDataValue();
        probe.valueD    = sweep.deepest;
        probe.at        = sweep.waterAt;
        probe.nearSq    = sweep.waterSq;
        return probe;
    }

    private static Probe buildStorage(Sweep sweep) {
        if (sweep.boxes == 0) return null;

        Probe probe = new Probe(CTX_STORAGE);
        // A single container never qualifies; at least two are needed.
        probe.qualified = sweep.boxes >= MIN_BOXES;
        // Average fullness over all slots. For example, 27 slots holding a full stack and a half
        // stack give fill 1.5, and 150 / 27 rounds to 6.
        probe.pct       = sweep.slots == 0 ? 0 : (int) Math.round(sweep.fill * 100.0 / sweep.slots);
        // Item total clamped to int range.
        probe.valueA    = (int) Math.min(Integer.MAX_VALUE, sweep.items);
        probe.valueB    = sweep.boxes;
        probe.valueC    = sweep.usedSlots;
        probe.valueD    = sweep.slots;
        probe.at        = sweep.boxAt;
        probe.nearSq    = sweep.boxSq;

        // Items are ranked by their registry id strings.
        if (sweep.tally != null) rankTop(sweep.tally, probe, item -> BuiltInRegistries.ITEM.getKey(item).toString());
        return probe;
    }

    private static Probe buildSmelt(Sweep sweep) {
        if (sweep.kilns == 0) return null;

        Probe probe = new Probe(CTX_SMELT);
        // Any furnace-type block qualifies this context.
        probe.qualified = true;
        // Share of cooked output; with nothing loaded, 100 if any kiln is lit.
        int load        = sweep.cookIn + sweep.cookOut;
        probe.pct       = load <= 0
                ? (sweep.lit > 0 ? 100 : 0)
                : sweep.cookOut * 100 / load;
        probe.valueA    = sweep.lit;
        probe.valueB    = sweep.kilns;
        // Fuel in seconds, clamped to int range.
        probe.valueC    = (int) Math.min(Integer.MAX_VALUE, sweep.fuelTicks / 20);
        probe.valueD    = sweep.cookOut;
        probe.at        = sweep.kilnAt;
        probe.nearSq    = sweep.kilnSq;
        return probe;
    }

    private static Probe buildArcane(Level level, Sweep sweep) {
        if (sweep.stands == 0 && sweep.tables == 0) return null;

        Probe probe = new Probe(CTX_ARCANE);
        // Any stand or table qualifies this context.
        probe.qualified = true;
        // Bookshelf power (0..15) only reads off an enchanting table's neighbourhood.
        probe.valueA    = sweep.tableAt == null ? 0 : shelves(level, sweep.tableAt);
        probe.valueB    = sweep.stands;
        probe.valueC    = sweep.tables;
        probe.valueD    = sweep.powder;
        // A table bank reads in shelf power; a brew-only bank reads in bottles.
        probe.pct       = sweep.tables > 0
                ? probe.valueA * 100 / 15
                : Math.min(100, sweep.bottles * 100 / (sweep.stands * BrewingStandBlock.HAS_BOTTLE.length));
        probe.at        = sweep.arcaneAt;
        probe.nearSq    = sweep.arcaneSq;
        return probe;
    }

    private static int shelves(Level level, BlockPos table) {
        // Every chunk the shelf scan can touch must be loaded, or the power reads as 0.
        if (!loaded(level, table.offset(-2, -1, -2),
                table.offset(2, 1, 2))) return 0;

        int n = 0;
        for (BlockPos off : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
            // Counts each offset in the enchanting table's own list whose path the table accepts
            // and whose block is a power provider, capped at 15.
            if (EnchantingTableBlock.isValidBookShelf(level, table, off)
                    && level.getBlockState(table.offset(off))
                            .is(BlockTags.ENCHANTMENT_POWER_PROVIDER)) {
                n++;
            }
        }
        return Math.min(15, n);
    }

    // Merges a tally by id and keeps the three largest, ties broken by id.
    private static <T> void rankTop(Map<T, Integer> tally, Probe probe, Function<T, String> id) {
        // Keys are first converted to strings and merged, so distinct keys that share an id string
        // add up. They are then sorted by count descending and name ascending; for example, {a=5,
        // b=9, c=5} ranks b, a, c. Slots beyond the number of keys keep "" and 0.
        List<String> keys  = new ArrayList<>(tally.size());
        Map<String, Integer> byKey = new HashMap<>(tally.size());
        for (Map.Entry<T, Integer> e : tally.entrySet()) byKey.merge(id.apply(e.getKey()), e.getValue(), Integer::sum);

        keys.addAll(byKey.keySet());
        keys.sort((x, y) -> {
            int c = Integer.compare(byKey.get(y), byKey.get(x));
            return c != 0 ? c : x.compareTo(y);
        });

        for (int i = 0; i < 3 && i < keys.size(); i++) {
            probe.tops[i] = keys.get(i);
            probe.topN[i] = byKey.get(keys.get(i));
        }
    }

    private static int[] ageOf(BlockState state) {
        Block block = state.getBlock();
        // Returns {current, max}. CropBlock supplies its own maximum; other bush or bonemealable
        // blocks use the first age property present in the order 7, 3, 2. Anything else returns
        // null and is not counted as a plant.
        if (block instanceof CropBlock crop) return new int[] { crop.getAge(state), crop.getMaxAge() };

        if (block instanceof BushBlock || block instanceof BonemealableBlock) {
            if (state.hasProperty(BlockStateProperties.AGE_7)) return new int[] { state.getValue(BlockStateProperties.AGE_7), 7 };
            if (state.hasProperty(BlockStateProperties.AGE_3)) return new int[] { state.getValue(BlockStateProperties.AGE_3), 3 };
            if (state.hasProperty(BlockStateProperties.AGE_2)) return new int[] { state.getValue(BlockStateProperties.AGE_2), 2 };
        }
        return null;
    }

    // Cached: the fuel map is built once and reused by every sweep.
    private static Map<Item, Integer> fuelTable;

    // Burn ticks for the whole stack.
    static int fuelTicks(ItemStack stack) {
        // Empty or non-fuel stacks give 0. Otherwise it is per-item burn ticks times count; for
        // example, 200 ticks × 16 gives 3200, shown as 160 seconds.
        if (stack.isEmpty() || !AbstractFurnaceBlockEntity.isFuel(stack)) return 0;
        if (fuelTable == null) fuelTable = AbstractFurnaceBlockEntity.getFuel();

        Integer ticks = fuelTable.get(stack.getItem());
        return ticks == null ? 0 : ticks * stack.getCount();
    }

    private static boolean loaded(Level level, BlockPos min, BlockPos max) {
        // Checks every chunk the box overlaps. For example, x from -2 to 2 spans chunks -1 and 0,
        // because -2 >> 4 is -1.
        ChunkSource chunks = level.getChunkSource();
        for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
            for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
                if (!chunks.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    // ── Packing ────────────────────────────────────────────────────────────

    private static int pack(BlockPos center, BlockPos pos) {
        // Each offset is biased by 16 into 0..31. For example, (2, -1, 4) becomes 18, 15 and 20,
        // which packs to 18932; any axis outside -16..15 gives -1.
        int dx = pos.getX() - center.getX() + 16;
        int dy = pos.getY() - center.getY() + 16;
        int dz = pos.getZ() - center.getZ() + 16;
        if ((dx | dy | dz) < 0 || dx > 31 || dy > 31 || dz > 31) return -1;
        return (dx << 10) | (dy << 5) | dz;
    }

    // Spreads signs over the poll interval so they do not all sweep on one tick.
    private static int phase(BlockPos pos) {
        // floorMod keeps the result in 0..19 even when the mixed hash is negative.
        int h = pos.getX() * 73856093 ^ pos.getY() * 19349663 ^ pos.getZ() * 83492791;
        return Math.floorMod(h, POLL);
    }

    private void sync() {
        // Marks the entity for saving on either side; only the server then pushes a block update.
        setChanged();
        if (level != null && !level.isClientSide) {
            // Old and new state are the same because only entity data changed; UPDATE_CLIENTS
            // makes the clients request getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ── Persistence ────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        // Writes nothing for defaults: the lock only when set, and the display fields only when
        // not ambient, with only non-empty ranked names. An ambient sign therefore sends no
        // display keys, and loading them back clears the fields.
        super.saveAdditional(nbt, lookup);
        if (lock != -1) nbt.putInt("Lock", lock);

        if (ctx != CTX_AMBIENT) {
            nbt.putInt("Ctx", ctx);
            nbt.putInt("Pct", pct);
            // The array order is A, B, C, D, srcOff; loadAdditional reads it by position.
            nbt.putIntArray("V", new int[] { valueA, valueB, valueC, valueD, srcOff });

            for (int i = 0; i < 3; i++) {
                if (!tops[i].isEmpty()) {
                    nbt.putString("T" + i, tops[i]);
                    nbt.putInt("N" + i, topN[i]);
                }
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);

        // Absent keys restore the defaults: a lock of -1, ambient, zeros, and a source of -1 when
        // the array is shorter than five.
        lock = nbt.contains("Lock") ? nbt.getInt("Lock") : -1;

        ctx  = nbt.contains("Ctx") ? nbt.getInt("Ctx") : CTX_AMBIENT;
        pct  = nbt.getInt("Pct");

        int[] v = nbt.getIntArray("V");
        valueA  = v.length > 0 ? v[0] : 0;
        valueB  = v.length > 1 ? v[1] : 0;
        valueC  = v.length > 2 ? v[2] : 0;
        valueD  = v.length > 3 ? v[3] : 0;
        srcOff  = v.length > 4 ? v[4] : -1;

        for (int i = 0; i < 3; i++) {
            tops[i] = nbt.contains("T" + i) ? nbt.getString("T" + i) : "";
            // An absent count reads as 0 through getInt.
            topN[i] = nbt.getInt("N" + i);
        }
    }

    // ── Client mirror ──────────────────────────────────────────────────────

    /** One context's reading off a sweep, with its top entry. */
    public record Reading(int ctx, boolean qualified, int pct, int a, int b, int c, int d,
            String top, int topCount) {}

    /** All contexts read off one fresh sweep; the index is the context, null where nothing was found. */
    public static Reading[] surveyAll(Level level, BlockPos center) {
        // Runs the same sweep and builders as refresh but ignores the lock and qualification and
        // changes no fields. Only the first ranked entry is copied out.
        Sweep sweep = collect(level, center);

        Probe[] all = new Probe[CTX_COUNT];
        all[CTX_CROP]      = buildCrop(level, sweep);
        all[CTX_HYDRO]     = buildHydro(sweep);
        all[CTX_STORAGE]   = buildStorage(sweep);
        all[CTX_SMELT]     = buildSmelt(sweep);
        all[CTX_LIVESTOCK] = buildLivestock(sweep);
        all[CTX_ARCANE]    = buildArcane(level, sweep);

        Reading[] out = new Reading[CTX_COUNT];
        for (int i = 0; i < CTX_COUNT; i++) {
            Probe probe = all[i];
            out[i] = probe == null ? null : new Reading(i, probe.qualified, probe.pct,
                    probe.valueA, probe.valueB, probe.valueC, probe.valueD,
                    probe.tops[0], probe.topN[0]);
        }
        return out;
    }

    private static Probe buildLivestock(Sweep sweep) {
        // No animals means no livestock probe.
        if (sweep.heads == 0) return null;

        Probe probe = new Probe(CTX_LIVESTOCK);
        // Qualifies with at least four animals. There is no block position, so a chosen livestock
        // probe has no source.
        probe.qualified = sweep.heads >= MIN_HEADS;
        // Share of adults ready to breed.
        int adults = sweep.heads - sweep.calves;
        // Breedable share of the adults. For example, 10 animals with 2 young and 4 breedable give
        // 400 / 8 = 50.
        probe.pct       = adults <= 0 ? 0 : sweep.breedable * 100 / adults;
        probe.valueA    = sweep.heads;
        probe.valueB    = sweep.breedable;
        probe.valueC    = sweep.calves;
        probe.valueD    = sweep.herd == null ? 0 : sweep.herd.size();
        probe.nearSq    = sweep.headSq;

        if (sweep.herd != null) rankTop(sweep.herd, probe, type -> EntityType.getKey(type).toString());
        return probe;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Sends the same keys saveAdditional writes, so the client mirrors the server's display
        // fields.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
