package technologies.next.items.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import technologies.next.items.AtlasChunk;
import technologies.next.items.AtlasSampler;
import technologies.next.items.AtlasStore;
import technologies.next.items.HoloOpts;

/** Per-column terrain surface sampler: reads live chunks when loaded, otherwise the cached or
 *  sampled atlas tiles from ClientAtlas, and reports where each value came from. */
public final class TerrainSource {
    /**
     * Sentinel for "no height"; Integer.MIN_VALUE lies below any build height, so it cannot be
     * mistaken for a real surface.
     */
    public static final int NONE = Integer.MIN_VALUE;

    private TerrainSource() {}

    public enum Prov {
        LIVE, CACHED, SAMPLED, UNKNOWN, UNGENERATED
    }

    public static final class Col {
        /** Surface height of the column (NONE = no surface). */
        public int y = NONE;
        public byte k;
        /** Second layer beneath [y] (NONE = nothing). */
        public int y1 = NONE;
        public byte k1;
        public int depth;
        public Prov prov = Prov.UNKNOWN;

        void clear(Prov p) {
            y = NONE;
            y1 = NONE;
            k = k1 = 0;
            depth = 0;
            prov = p;
        }
    }

    /** Reusable sampling state: the scratch arrays, the mutable pos and the resolved chunk survive
     *  across sample() calls; the chunk is only resolved again when its coordinate changes. */
    public static final class Cursor {
        final Level w;
        final String dim;
        final int bottom;
        /**
         * Start at MIN_VALUE so the first seek always resolves: MIN_VALUE >> 4 never equals
         * MIN_VALUE, so no real chunk coordinate matches.
         */
        private int cx = Integer.MIN_VALUE, cz = Integer.MIN_VALUE;
        private AtlasChunk e;
        private Prov p = Prov.UNKNOWN;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private final short[] sy0 = new short[256];
        private final byte[] sk0 = new byte[256];
        private final short[] sy1 = new short[256];
        private final byte[] sk1 = new byte[256];
        private final byte[] sdep = new byte[256];

        public Cursor(Level w) {
            this.w = w;
            this.dim = ClientAtlas.dimId(w);
            this.bottom = w.getMinBuildHeight();
        }

        /** Where (cx,cz)'s columns come from -- resolved once per chunk, reused for all 256 columns. */
        public Prov chunk(int cx, int cz) {
            seek(cx, cz);
            return p;
        }

        private void seek(int ncx, int ncz) {
            // The provenance is kept per coordinate, so a chunk that loads or finishes loading is
            // only seen once the cursor moves to another chunk and back.
            if (ncx == cx && ncz == cz) return;
            cx = ncx;
            cz = ncz;
            // A loaded chunk always wins over atlas data; e is cleared so a tile from an earlier
            // chunk is never read.
            if (w.hasChunk(ncx, ncz)) { e = null; p = Prov.LIVE; return; }
            AtlasChunk got = ClientAtlas.entry(dim, ncx, ncz);
            // LOADING is compared by identity and treated like a missing tile.
            if (got == null || got == AtlasStore.LOADING) { e = null; p = Prov.UNKNOWN; return; }
            if (got.ungen()) { e = got; p = Prov.UNGENERATED; return; }
            e = got;
            p = got.session ? Prov.SAMPLED : Prov.CACHED;
        }
    }

    /** Samples column (x,z) through the cursor into out and returns its provenance. */
    public static Prov sample(Cursor c, int x, int z, Col out, boolean under) {
        // Arithmetic shift floors for negatives: x = -1 gives chunk -1, not 0.
        c.seek(x >> 4, z >> 4);
        switch (c.p) {
            case LIVE -> live(c, x, z, out, under);
            case CACHED, SAMPLED -> {
                int i = AtlasChunk.col(x, z);
                AtlasChunk e = c.e;
                out.prov = c.p;
                out.y = e.y0[i] == AtlasChunk.NO_Y ? NONE : e.y0[i];
                out.k = e.k0[i];
                out.y1 = e.y1[i] == AtlasChunk.NO_Y ? NONE : e.y1[i];
                out.k1 = e.k1[i];
                out.depth = e.dep[i];
            }
            // UNKNOWN and UNGENERATED give an empty column that still carries its provenance.
            default -> out.clear(c.p);
        }
        return out.prov;
    }

    /** Reads a column straight from the loaded world. */
    private static void live(Cursor c, int x, int z, Col out, boolean under) {
        out.clear(Prov.LIVE);
        // WORLD_SURFACE reports the first free y above the column, so subtract one to start at the
        // top block.
        int top = c.w.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        // Masking keeps local coordinates in 0..15 for negatives too: x = -1 gives lx = 15.
        int lx = x & 15, lz = z & 15;
        if (under) {
            // Full summary through the shared summarizer, written into the cursor's scratch arrays.
            AtlasSampler.summarize((ax, ay, az) -> c.w.getBlockState(c.pos.set(x, ay, z)), lx, lz, top, c.bottom,
                    c.sy0, c.sk0, c.sy1, c.sk1, c.sdep);
            // Same column layout as the summarizer's arrays: lx = 3, lz = 2 gives i = 35.
            int i = (lz << 4) | lx;
            out.y = c.sy0[i] == AtlasChunk.NO_Y ? NONE : c.sy0[i];
            out.k = c.sk0[i];
            out.y1 = c.sy1[i] == AtlasChunk.NO_Y ? NONE : c.sy1[i];
            out.k1 = c.sk1[i];
            out.depth = c.sdep[i];
            return;
        }
        // Fast path finds only the top layer; y1 stays NONE and depth 0, and y stays NONE if no
        // block qualifies.
        for (int y = top; y >= c.bottom; y--) {
            BlockState st = c.w.getBlockState(c.pos.set(x, y, z));
            // Tested against an empty getter at the origin, so only the block state decides, not
            // neighbours.
            if (AtlasSampler.surface(st, EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
                out.y = y;
                out.k = AtlasSampler.kind(st, EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                return;
            }
        }
    }

    /** One-shot resolver for a single column in any dimension: the current level is sampled live,
     *  other dimensions come from the atlas only. */
    public static Col column(ResourceKey<Level> dim, int x, int z) {
        Col out = new Col();
        Minecraft mc = Minecraft.getInstance();
        Level w = mc.level;
        if (w != null && w.dimension() == dim) {
            // A fresh cursor per call, so nothing is cached between one-shot lookups.
            sample(new Cursor(w), x, z, out, true);
            return out;
        }
        // Other dimensions are looked up by their id string, matching the key the cursor uses.
        AtlasChunk e = ClientAtlas.entry(dim.location().toString(), x >> 4, z >> 4);
        if (e == null || e == AtlasStore.LOADING) {
            out.clear(Prov.UNKNOWN);
        } else if (e.ungen()) {
            out.clear(Prov.UNGENERATED);
        } else {
            int i = AtlasChunk.col(x, z);
            out.prov = e.session ? Prov.SAMPLED : Prov.CACHED;
            out.y = e.y0[i] == AtlasChunk.NO_Y ? NONE : e.y0[i];
            out.k = e.k0[i];
            out.y1 = e.y1[i] == AtlasChunk.NO_Y ? NONE : e.y1[i];
            out.k1 = e.k1[i];
            out.depth = e.dep[i];
        }
        return out;
    }

    /** Kind-visibility AND elevation cap: returns the y (kind in kOut[0]) of the topmost of top/under
     *  passing both; a visible top above the cap is clamped to yCap; otherwise NONE. */
    public static int filtered(Col c, int yCap, int opts, byte[] kOut) {
        // kOut needs at least one slot and is left untouched whenever NONE is returned.
        if (c.y == NONE) return NONE;
        boolean topOk = HoloOpts.visible(opts, c.k);
        if (topOk && c.y <= yCap) { kOut[0] = c.k; return c.y; }
        // An under layer within the cap is preferred over clamping: y = 80, y1 = 50, yCap = 64,
        // both visible, returns 50.
        if (c.y1 != NONE && c.y1 <= yCap && HoloOpts.visible(opts, c.k1)) { kOut[0] = c.k1; return c.y1; }
        // Only when no under layer qualifies is a visible top clamped: the same column with k1
        // hidden returns 64.
        if (topOk) { kOut[0] = c.k; return yCap; }
        return NONE;
    }
}
