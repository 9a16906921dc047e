package technologies.next.items;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * State for a {@link RoomProjectorBlock}. Only the emitter's on/off toggle is saved; the most recent
 * scan result is held in memory and never persisted.
 */
public class RoomProjectorBlockEntity extends BlockEntity {

    // Scan tunables.
    public static final int R_PROJ = 12;
    public static final int N = 25;
    public static final int UP = 5;
    public static final int DOWN = 8;
    public static final int RESCAN = 20;       // minimum ticks between scans
    public static final int MAX_PILLARS = 32;
    public static final int MAX_HOSTILES = 16;

    // Indices into counts(): light, door, ore, storage, smelt, hostile.
    public static final int K_LIGHT = 0, K_DOOR = 1, K_ORE = 2, K_STORAGE = 3, K_SMELT = 4, K_HOSTILE = 5;
    /**
     * A shared array of six zeros, one per K_ index, returned by counts() whenever no scan is
     * cached.
     */
    private static final int[] NO_COUNTS = new int[6];

    /**
     * These fields are volatile, so a write on one thread is seen by readers on another.
     */
    private volatile boolean on = true;      // scanning and projecting
    // Most recent scan result; not persisted.
    private volatile float[] floor;
    /**
     * The lists start empty rather than null, so callers can iterate without a null check.
     */
    private volatile List<int[]> pillars = List.of();
    private volatile List<int[]> hostiles = List.of();
    private volatile float[] room;
    private volatile int[] counts = NO_COUNTS;
    private volatile int stockItems = -1;     // -1 = none
    private volatile boolean scanning;        // a scan is in flight

    public RoomProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.ROOM_PROJECTOR_BE, pos, state);
    }

    /** Whether the emitter is scanning and projecting. */
    public boolean isProjecting() {
        return on;
    }

    /** Toggles scanning and projecting, dropping any projection when switched off.
     *  Returns the new state. */
    public boolean toggle() {
        on = !on;
        // Turning the emitter off drops the cached scan at once. Turning it on waits for the next
        // scan.
        if (!on) clearProjection();
        sync();
        return on;
    }

    /**
     * Long.MIN_VALUE marks that no scan has been claimed yet. It is tested before the subtraction,
     * which would overflow with this value.
     */
    private long lastScan = Long.MIN_VALUE;   // game time of the last scan claimed

    /** Claims the right to start a scan if this projector is on, idle, and at least {@link #RESCAN} ticks
     *  have passed since the last claim. */
    public boolean claimScan(long now) {
        if (!on || scanning) return false;
        // Symmetric guard: a clock that jumps backwards must not block scanning until it climbs back past it.
        if (lastScan != Long.MIN_VALUE && Math.abs(now - lastScan) < RESCAN) return false;
        lastScan = now;
        // Stays true until endScan(). A caller that skips endScan() after a failure stops all
        // further scans.
        scanning = true;
        return true;
    }

    /** Deposits a finished scan; ignored while the projector is off. */
    public void putScan(float[] floorField, List<int[]> found, float[] roomDims, int[] tally) {
        // The scan result is discarded. The scanning flag still stays set until endScan().
        if (!on) return;   // toggled off while the scan was running
        floor = floorField;
        pillars = found;
        room = roomDims;
        counts = tally;
    }

    /** Deposits the current hostile-mob positions. */
    public void putHostiles(List<int[]> hs) {
        hostiles = hs;
    }

    /** Deposits the stored item total. */
    public void putStock(int items) {
        stockItems = items;
    }

    /** The scan finished (or bailed out); the next {@link #claimScan} may start a new one. The prior result
     *  is kept. */
    public void endScan() {
        scanning = false;
    }

    /** Drops the cached scan so the projection vanishes until the next one lands. */
    public void clearProjection() {
        if (floor == null && pillars.isEmpty() && hostiles.isEmpty() && room == null && stockItems == -1) return;
        floor = null;
        pillars = List.of();
        hostiles = List.of();
        room = null;
        counts = NO_COUNTS;
        stockItems = -1;
    }

    /** The cached scan, or null when there's nothing to project. */
    public float[] floorField() { return floor; }
    public List<int[]> pillars() { return pillars; }
    public List<int[]> hostiles() { return hostiles; }
    public float[] room() { return room; }
    public int[] counts() { return counts; }
    public int stockItems() { return stockItems; }

    /** Push a block update so clients re-read the on/off state. */
    private void sync() {
        setChanged();
        // Only the server sends the update, and it goes to clients only. Neighbours get no block
        // update.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // ---------------------------------------------------------------- persistence (toggle only)

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        // Only the toggle is written. The scan result is rebuilt after a load.
        nbt.putBoolean("On", on);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        on = !nbt.contains("On") || nbt.getBoolean("On"); // default to scanning for freshly-placed projectors
        if (!on) clearProjection(); // the client copy drops its scan when switched off
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Clients get the same tag as a save, which carries only the On flag.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
