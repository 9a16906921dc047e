package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holo-Map Projector as a world block. The projector stands fixed in the world, so its scale rings
 * and pan position persist here on the BlockEntity and are synced to clients for the projection render.
 */
public class HoloMapProjectorBlockEntity extends BlockEntity {
    /**
     * Both the ring size and its label are looked up by the same scale index, so LABELS needs one
     * entry for each SCALES entry.
     */
    public static final int[] SCALES = {24, 48, 96, 192};
    static final String[] LABELS = {"CLOSE", "MID", "WIDE", "FAR"};
    public static final int MAX_OFF = 384;

    /**
     * scale is an index into scales(), kept within 0..scaleCount()-1. Both offsets stay within
     * ±maxOffset().
     */
    private int scale = 0, offX = 0, offZ = 0;
    private int opts = HoloOpts.DEFAULT;

    public HoloMapProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.HOLO_MAP_PROJECTOR_BE, pos, state);
    }

    protected HoloMapProjectorBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Projected range rings (metres). Subclasses may supply their own. */
    public int[] scales() { return SCALES; }
    /** One label per {@link #scales} ring. */
    String[] labels() { return LABELS; }
    /** Maximum pan offset along either axis, in projected metres. */
    public int maxOffset() { return MAX_OFF; }

    public int scaleCount() { return scales().length; }
    public int scaleIndex() { return scale; }
    public int rangeMeters() { return scales()[scale]; }
    public String scaleLabel() { return labels()[scale]; }

    /** Cycle to the next scale ring; returns the new index. */
    public int cycleScale() { scale = (scale + 1) % scaleCount(); sync(); return scale; }

    public int offX() { return offX; }
    public int offZ() { return offZ; }

    /**
     * The clamp applies to the sum, so a pan past the edge stops at the edge. For example, offX
     * 380 with dx 10 gives 384.
     */
    public void pan(int dx, int dz) {
        int m = maxOffset();
        offX = Math.max(-m, Math.min(m, offX + dx));
        offZ = Math.max(-m, Math.min(m, offZ + dz));
        sync();
    }

    public int opts() { return opts; }
    public void applyOpts(int v) { opts = v; sync(); }

    /**
     * Apply a complete view state: scale index (ignored when out of range) and pan offsets, which are
     * clamped to {@link #maxOffset()}.
     *
     * @return {@code true} if the offsets had to be clamped.
     */
    public boolean applyView(int scale, int offX, int offZ) {
        // An out-of-range index leaves the current ring unchanged, but the offsets are still
        // applied and synced.
        if (scale >= 0 && scale < scaleCount()) this.scale = scale;
        int m = maxOffset();
        int nx = Math.max(-m, Math.min(m, offX));
        int nz = Math.max(-m, Math.min(m, offZ));
        // Compares against the requested values. Asking for offX 500 stores 384 and returns true.
        boolean clamped = (nx != offX) || (nz != offZ);
        this.offX = nx;
        this.offZ = nz;
        sync();
        return clamped;
    }

    public void home() { offX = 0; offZ = 0; sync(); }

    /**
     * Positive X reads as east and positive Z as south. The magnitude always gets a '+'. For
     * example, offX -48 and offZ 96 gives "+48W +96S". A centred view gives "".
     */
    public String offsetLabel() {
        if (offX == 0 && offZ == 0) return "";
        StringBuilder s = new StringBuilder();
        if (offX != 0) s.append('+').append(Math.abs(offX)).append(offX > 0 ? 'E' : 'W');
        if (offZ != 0) { if (s.length() > 0) s.append(' '); s.append('+').append(Math.abs(offZ)).append(offZ > 0 ? 'S' : 'N'); }
        return s.toString();
    }

    /** Server-side state change → mark dirty and push the new state to clients for the render. */
    private void sync() {
        setChanged();
        // Flag 2 is a client-only update. On the client the change is only marked dirty and
        // nothing is sent.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        nbt.putInt("Scale", scale);
        nbt.putInt("OffX", offX);
        nbt.putInt("OffZ", offZ);
        nbt.putInt("Opts", opts);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        // A missing or out-of-range saved index falls back to the first ring, so rangeMeters()
        // never indexes past scales().
        int s = nbt.contains("Scale") ? nbt.getInt("Scale") : 0;
        scale = (s >= 0 && s < scaleCount()) ? s : 0;
        int m = maxOffset();
        // getInt gives 0 for a missing key, so absent offsets load centred. Saved values are
        // re-clamped to the current maxOffset().
        offX = Math.max(-m, Math.min(m, nbt.getInt("OffX")));
        offZ = Math.max(-m, Math.min(m, nbt.getInt("OffZ")));
        // A missing Opts key means HoloOpts.DEFAULT, not 0.
        opts = nbt.contains("Opts") ? nbt.getInt("Opts") : HoloOpts.DEFAULT;
    }

    // Server → client state sync.
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }
    /**
     * The update carries the full saved state, so the client render sees the ring, pan and opts.
     */
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
