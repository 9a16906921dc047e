package technologies.next.items;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Far surface scan.
 *
 * The scan area is a fixed {@code N × N} grid of samples, each covering a
 * {@code step × step} block footprint. {@code step} starts at 1 and only grows when
 * the radius outgrows {@code N} samples. The scan is built incrementally across
 * ticks, a few chunks at a time.
 *
 * Each {@link Far} owns its scan storage and its build cursor.
 */
@Deprecated(since = "1.8.0")
public final class HoloFarScan {

    /** Sampled grid edge: the scan area is always {@code N × N} samples. */
    public static final int N = 64;
    private static final int CHUNKS_PER_TICK = 4;   // surface-only scan: cheap, do several
    private static final int LOAD_PER_TICK = 2;     // loading full chunks: cap it
    /** Sentinel for "not yet scanned" height. */
    public static final byte UNKNOWN = Byte.MIN_VALUE;

    private HoloFarScan() {}

    /** One far scan: an {@code N × N} surface-height + color grid. */
    public static final class Far {
        /**
         * Heights are clamped to -127..127 so the value -128 stays reserved for UNKNOWN.
         */
        public byte[] h = new byte[N * N]; // surface y - yBase, UNKNOWN when not yet scanned
        public byte[] k = new byte[N * N]; // surface map-color id
        public int yBase;                  // sea-level baseline the heights are offset from
        /**
         * The MIN_VALUE sentinels make the first step call reset.
         */
        public int cx = Integer.MIN_VALUE, cz = Integer.MIN_VALUE; // scanned area center
        public int r = -1;                 // scan radius in blocks (-1 = none yet)
        public int step = 1;               // block footprint per sample
        // build state for the current (cx, cz, r):
        public int sideX, sideZ;           // chunks per side of the scan area
        public int cursor;                 // next chunk index to process
        public int chunks;                 // total chunks in the area
        /** True whenever {@link #h}/{@link #k} changed and a repaint of the background is wanted. */
        public boolean dirty;

        /**
         * A fresh Far has chunks == 0, so it never counts as complete before reset runs.
         */
        public boolean complete() { return chunks > 0 && cursor >= chunks; }
    }

    /**
     * Advance the scan for {@code cx,cz,r}: (rebuild if the area moved) then sample
     * up to a few chunks. Unloaded chunks are skipped unless {@code load} is set.
     *
     * @return {@code true} if any new terrain was sampled this tick.
     */
    public static boolean step(ServerLevel w, Far f, int cx, int cz, int r, boolean load) {
        // chunks == 0 also triggers a reset, so a fresh Far gets set up.
        if (f.cx != cx || f.cz != cz || f.r != r || f.chunks == 0) reset(w, f, cx, cz, r);
        if (f.complete()) return false;
        boolean wrote = false;
        // loading full chunks is slow, so fewer of them are done per tick.
        int budget = load ? LOAD_PER_TICK : CHUNKS_PER_TICK;
        // The cursor persists across ticks, so the next call resumes where this one stopped.
        for (int n = 0; n < budget && f.cursor < f.chunks; n++, f.cursor++) {
            wrote |= chunk(w, f, f.cursor, load);
        }
        if (wrote) f.dirty = true;
        return wrote;
    }

    /**
     * Re-aim the scan at a new area, <b>preserving overlap</b>: any grid cell whose
     * center already lies inside the previous scan keeps its baked height/color, so
     * a small re-center rescans only the new part instead of the whole area.
     */
    private static void reset(ServerLevel w, Far f, int cx, int cz, int r) {
        // Example: r = 100 gives 201 blocks, (201 + 63) / 64 = 4, so the span is 256 blocks. r =
        // 31 keeps step 1, and r = 32 gives step 2.
        int step = Math.max(1, (r * 2 + 1 + N - 1) / N); // ceil of (2r+1)/N
        int yBase = w.getSeaLevel();

        // Carry over the old samples, mapping each new cell center through block
        // coordinates into the old grid; only when baseline and step are unchanged.
        byte[] nh = new byte[N * N];
        byte[] nk = new byte[N * N];
        Arrays.fill(nh, UNKNOWN);
        // Samples carry over only if the old grid exists and both the height baseline and the cell
        // size match.
        if (f.r >= 0 && f.yBase == yBase && f.step == step) {
            final int newSpan = step * N;
            final int ospan = f.step * N;
            for (int gz = 0; gz < N; gz++) for (int gx = 0; gx < N; gx++) {
                // The block at the cell center. With step 4 and cx = 0, cell 0 lies at -128 + 2 =
                // -126.
                int wx = cx - newSpan / 2 + gx * step + step / 2;
                int wz = cz - newSpan / 2 + gz * step + step / 2;
                // floorDiv keeps cells west or north of the old origin negative, so they are
                // rejected rather than folded onto cell 0.
                int ogx = Math.floorDiv(wx - (f.cx - ospan / 2), f.step);
                int ogz = Math.floorDiv(wz - (f.cz - ospan / 2), f.step);
                if (ogx < 0 || ogx >= N || ogz < 0 || ogz >= N) continue;
                int oi = ogz * N + ogx;
                if (f.h[oi] == UNKNOWN) continue;
                nh[gz * N + gx] = f.h[oi];
                nk[gz * N + gx] = f.k[oi];
            }
        }

        f.h = nh; f.k = nk;
        f.cx = cx; f.cz = cz; f.r = r; f.step = step; f.yBase = yBase;
        f.cursor = 0;

        int span = f.step * N;
        // >> 4 floors to chunk coordinates for negatives too; both end chunks are included, so
        // chunks is at least 1.
        int c0x = (cx - span / 2) >> 4, c1x = (cx + span / 2) >> 4;
        int c0z = (cz - span / 2) >> 4, c1z = (cz + span / 2) >> 4;
        f.sideX = c1x - c0x + 1;
        f.sideZ = c1z - c0z + 1;
        f.chunks = f.sideX * f.sideZ;
        f.dirty = true;
    }

    /** sample one chunk of the area into the grid. */
    private static boolean chunk(ServerLevel w, Far f, int idx, boolean load) {
        int span = f.step * N;
        int c0x = (f.cx - span / 2) >> 4;
        int c0z = (f.cz - span / 2) >> 4;
        // Chunks are visited row by row, x fastest.
        int ccx = c0x + (idx % f.sideX);
        int ccz = c0z + (idx / f.sideX);

        // Unloaded chunks are skipped unless load is set, in which case the chunk is
        // loaded up to FULL status.
        LevelChunk c = w.getChunkSource().getChunk(ccx, ccz, false);
        if (c == null) {
            if (!load) return false;
            ChunkAccess any = w.getChunk(ccx, ccz, ChunkStatus.FULL, true);
            if (!(any instanceof LevelChunk wc)) return false;
            c = wc;
        }

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int bx = ccx << 4, bz = ccz << 4;
        boolean wrote = false;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = bx + lx, wz = bz + lz;
                int gx = Math.floorDiv(wx - (f.cx - span / 2), f.step);
                int gz = Math.floorDiv(wz - (f.cz - span / 2), f.step);
                if (gx < 0 || gx >= N || gz < 0 || gz >= N) continue;
                int i = gz * N + gx;
                // With step > 1 a cell takes a single sample, from the first of its blocks to be
                // visited.
                if (f.h[i] != UNKNOWN) continue; // already sampled

                int y = c.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
                p.set(wx, y, wz);
                BlockState st = c.getBlockState(p);
                int d = y - f.yBase;
                // Example: sea level 63 and surface 250 gives 187, stored as 127.
                f.h[i] = (byte) Math.max(-127, Math.min(127, d));
                f.k[i] = (byte) st.getMapColor(w, p).id;
                wrote = true;
            }
        }
        return wrote;
    }
}
