/*
 * Turns one 16-block section of a SceneBlob into two vertex buffers: face quads copied from each
 * block's baked model, and flat-coloured line geometry made of bars, boxes and dots. build walks
 * every cell, looks up its class in a per-palette Kinds table, and hands built cells to built and
 * natural or fluid cells to natural; both append to the same Mesh. One LongOpenHashSet of edge
 * keys lives for the whole build call, so an edge shared by neighbouring cells or quads is emitted
 * once, coloured by whichever cell reaches it first. Kinds must be built for the blob before any
 * Job runs, since every lookup indexes its arrays by palette index. All colours come from the
 * job's ice RGB through argb.
 */
package technologies.next.items.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import technologies.next.items.SceneBlob;

/**
 * Builds the mesh of one 16³ section of a {@link SceneBlob}: textured faces and line bars for built
 * blocks, dots for natural blocks and fluid surfaces.
 *
 * <p>Cells near the horizontal rim of larger scenes fade out and may float a dot above their top
 * (the dissolve fringe). The per-cell hash makes this deterministic.
 *
 * <p>LOD per section: <b>LOD0/1</b> all uncovered faces and their edges plus free quads; natural
 * dots are thinned at LOD1; <b>LOD2</b> keeps only uncovered top faces and thins natural dots further.
 */
public final class SceneMeshBuilder {
    private SceneMeshBuilder() {}

    public static final int SEC = 16;
    /** Quad budget per section; past it natural dots, outlines and dissolve dots are skipped. */
    static final int SEC_QUADS = 14000;

    /** Width in blocks of the dissolving fringe. */
    static final float DISSOLVE = 5f;

    /** Block classes. */
    static final byte C_AIR = 0, C_BUILT = 1, C_NATURAL = 2, C_FLUID = 3;

    /**
     * Liquids are tested first, so a liquid block carrying one of the natural tags still counts as
     * fluid. Air is never passed in by Kinds; if it were, it would fall through to C_BUILT.
     */
    static byte classify(BlockState bs) {
        if (bs.getBlock() instanceof LiquidBlock) return C_FLUID;
        if (bs.is(BlockTags.DIRT) || bs.is(BlockTags.SAND)
                || bs.is(BlockTags.BASE_STONE_OVERWORLD) || bs.is(BlockTags.BASE_STONE_NETHER)
                || bs.is(BlockTags.LEAVES) || bs.is(BlockTags.SNOW) || bs.is(BlockTags.ICE)
                || bs.is(BlockTags.REPLACEABLE_BY_TREES) || bs.is(BlockTags.FLOWERS) || bs.is(BlockTags.SAPLINGS)
                || bs.is(BlockTags.COAL_ORES) || bs.is(BlockTags.IRON_ORES) || bs.is(BlockTags.COPPER_ORES)
                || bs.is(BlockTags.GOLD_ORES) || bs.is(BlockTags.REDSTONE_ORES) || bs.is(BlockTags.LAPIS_ORES)
                || bs.is(BlockTags.DIAMOND_ORES) || bs.is(BlockTags.EMERALD_ORES) || bs.is(BlockTags.NYLIUM)
                || bs.is(Blocks.GRAVEL) || bs.is(Blocks.CLAY) || bs.is(Blocks.BEDROCK)
                || bs.is(Blocks.SEAGRASS) || bs.is(Blocks.TALL_SEAGRASS) || bs.is(Blocks.KELP)
                || bs.is(Blocks.KELP_PLANT) || bs.is(Blocks.VINE)) return C_NATURAL;
        return C_BUILT;
    }

    /** Per-palette-state data. */
    public static final class Kinds {
        /**
         * Arrays run parallel to the blob palette. Air entries keep their defaults: not opaque,
         * not modelOnly, and class 0, which is C_AIR.
         */
        final boolean[] opaque, modelOnly;
        final byte[] cls;

        Kinds(SceneBlob b) {
            int ps = b.palette.length;
            this.cls = new byte[ps];
            this.opaque = new boolean[ps];
            this.modelOnly = new boolean[ps];
            // A fixed seed keeps the model quad queries below repeatable from run to run.
            RandomSource r = RandomSource.create(0L);
            BlockRenderDispatcher bd = Minecraft.getInstance().getBlockRenderer();
            for (int i = 0; i < ps; i++) {
                BlockState bs = b.palette[i];
                if (bs.isAir()) continue;
                // opaque states hide the faces of their neighbours
                this.opaque[i] = bs.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                this.cls[i] = classify(bs);
                if (cls[i] == C_BUILT) {
                    // built blocks without any baked quads are drawn as a bounding box
                    BakedModel m = bd.getBlockModel(bs);
                    // modelOnly is set only when the unculled list and all six per-direction lists
                    // are empty.
                    boolean any = !m.getQuads(bs, null, r).isEmpty();
                    for (Direction d : Direction.values()) any |= !m.getQuads(bs, d, r).isEmpty();
                    this.modelOnly[i] = !any;
                }
            }
        }
    }

    /** Growable vertex buffer: position (plus uv when the stride is 5) in {@code f}, one ARGB colour
     *  per vertex in {@code c}. */
    public static final class Geo {
        /**
         * f holds stride floats per vertex and c one colour per vertex, so c.length is the vertex
         * capacity (256 at first). verts is the number of vertices written so far.
         */
        public float[] f; public int[] c; public int verts;
        final int stride;
        Geo(int stride) { this.stride = stride; this.f = new float[stride * 256]; this.c = new int[256]; }

        void v(float x, float y, float z, float u, float vv, int argb) {
            // Both arrays double together, which keeps f.length equal to stride * c.length.
            if (verts == c.length) { f = Arrays.copyOf(f, f.length * 2); c = Arrays.copyOf(c, c.length * 2); }
            int o = verts * stride;
            f[o] = x; f[o + 1] = y; f[o + 2] = z;
            // Stride-3 buffers drop u and v.
            if (stride == 5) { f[o + 3] = u; f[o + 4] = vv; }
            c[verts++] = argb;
        }
    }

    public static final class Mesh {
        public final Geo faces = new Geo(5), lines = new Geo(3);
        /**
         * Counts cells drawn as a bounding box instead of model faces.
         */
        public int modelOnly;
        public final int lod;
        Mesh(int lod) { this.lod = lod; }
        /**
         * Four vertices make one quad in both buffers; a bar adds two quads and a dot three.
         */
        public int quads() { return faces.verts / 4 + lines.verts / 4; }
    }

    /**
     * ix, iy and iz are section indices rather than block coordinates; lod picks the detail level,
     * and only the RGB bytes of ice are read by argb.
     */
    public record Job(SceneBlob blob, Kinds kinds, int ix, int iy, int iz, int lod, float dotSize, float lineW, int ice) {}

    public static Mesh build(Job job) {
        SceneBlob b = job.blob();
        Kinds kn = job.kinds();
        Mesh mesh = new Mesh(job.lod());
        LongOpenHashSet edgeSeen = new LongOpenHashSet();
        RandomSource rnd = RandomSource.create(0L);
        BlockRenderDispatcher bd = Minecraft.getInstance().getBlockRenderer();

        int x0 = job.ix() * SEC, y0 = job.iy() * SEC, z0 = job.iz() * SEC;
        // Sections on the far side are clamped to the scene size. Example: sx = 20 and ix = 1 give
        // x0 = 16 and x1 = 20, only four columns.
        int x1 = Math.min(b.sx, x0 + SEC), y1 = Math.min(b.sy, y0 + SEC), z1 = Math.min(b.sz, z0 + SEC);
        int ice = job.ice();
        // small scenes don't dissolve
        boolean dissolve = b.sx > 12 && b.sz > 12;

        // x varies fastest and y slowest. This order decides which cell draws a shared edge first,
        // and which cells are cut once the quad budget is reached.
        for (int y = y0; y < y1; y++)
            for (int z = z0; z < z1; z++)
                for (int x = x0; x < x1; x++) {
                    // Masking to 16 bits reads the cell value as an unsigned palette index.
                    int pi = b.cells[b.idx(x, y, z)] & 0xFFFF;
                    byte cls = kn.cls[pi];
                    if (cls == C_AIR) continue;
                    float fa = 1f;
                    if (dissolve) {
                        // fr is the distance to the nearest side wall in x or z. Example: fr = 0
                        // gives max(0.12, 0.1) = 0.12; fr = 2 gives 0.5; fr = 4 gives 0.9; from fr
                        // = 5 on, fa is 1.
                        float fr = Math.min(Math.min(x, b.sx - 1 - x), Math.min(z, b.sz - 1 - z));
                        fa = Math.max(0.12f, Math.min(1f, (fr + 0.5f) / DISSOLVE));
                    }
                    // One hash per cell feeds fluid thinning, dot jitter and all fringe decisions,
                    // so results depend only on absolute position.
                    long hh = hash(x, y, z);

                    if (cls == C_BUILT) {
                        built(mesh, b, kn, bd, rnd, edgeSeen, x, y, z, pi, fa, job, ice);
                    } else {
                        natural(mesh, b, kn, x, y, z, cls, fa, hh, job, ice);
                    }

                    // near the fringe, some exposed cells float a dot above their top, pushed outward
                    if (fa < 1f && mesh.quads() < SEC_QUADS && exposedUp(b, kn, x, y, z)
                            && ((hh >>> 8) & 0xFF) < (1f - fa) * 150) {
                        // The chance is byte < (1 - fa) * 150; at fa = 0.12 that is 132 of 256
                        // values. The push is (1 - fa) * 4 times a factor between 0.4 and 1.0, so
                        // up to 3.52 blocks. It runs along the axis of the nearer rim only, and a
                        // tie pushes along z.
                        float dx = x + 0.5f + (x < b.sx / 2 ? -1 : 1) * (1f - fa) * 4f
                                * (0.4f + ((hh >>> 16) & 0xFF) / 425f) * (Math.min(x, b.sx - 1 - x) < Math.min(z, b.sz - 1 - z) ? 1 : 0);
                        float dz = z + 0.5f + (z < b.sz / 2 ? -1 : 1) * (1f - fa) * 4f
                                * (0.4f + ((hh >>> 16) & 0xFF) / 425f) * (Math.min(x, b.sx - 1 - x) < Math.min(z, b.sz - 1 - z) ? 0 : 1);
                        // The dot floats between 1.1 and about 2.9 blocks above the cell base.
                        dot(mesh.lines, dx, y + 1.1f + ((hh >>> 24) & 0xFF) / 140f, dz, job.dotSize() * 0.8f, argb(ice, 0.4f * fa, 1.0f));
                    }
                }

        // top layer: dashed rim along the scene's outer edges
        if (y1 == b.sy) {
            float ty = b.sy;
            int capC = argb(ice, 0.85f, 1.25f);
            // Stepping by two gives one-block dashes with one-block gaps. Section origins are
            // multiples of 16, so the dashes stay in phase across sections.
            for (int x = x0; x < x1; x += 2) {
                // Only sections touching a rim draw that rim.
                if (z0 == 0) bar(mesh.lines, x, ty, 0, x + 1, ty, 0, job.lineW(), capC);
                if (z1 == b.sz) bar(mesh.lines, x, ty, b.sz, x + 1, ty, b.sz, job.lineW(), capC);
            }
            for (int z = z0; z < z1; z += 2) {
                if (x0 == 0) bar(mesh.lines, 0, ty, z, 0, ty, z + 1, job.lineW(), capC);
                if (x1 == b.sx) bar(mesh.lines, b.sx, ty, z, b.sx, ty, z + 1, job.lineW(), capC);
            }
        }
        return mesh;
    }

    private static boolean solid(SceneBlob b, Kinds kn, int x, int y, int z) {
        // Cells outside the scene count as open, so faces on the scene boundary are drawn.
        if (x < 0 || y < 0 || z < 0 || x >= b.sx || y >= b.sy || z >= b.sz) return false;
        return kn.opaque[b.cells[b.idx(x, y, z)] & 0xFFFF];
    }

    private static boolean exposedUp(SceneBlob b, Kinds kn, int x, int y, int z) {
        return !solid(b, kn, x, y + 1, z);
    }

    private static void built(Mesh mesh, SceneBlob b, Kinds kn, BlockRenderDispatcher bd, RandomSource rnd,
                              LongOpenHashSet edgeSeen, int x, int y, int z, int pi, float fa, Job job, int ice) {
        BlockState bs = b.palette[pi];
        boolean dms = y == b.sy - 1;        // top layer gets its accent brightening
        int lod = job.lod();

        // Blocks without any quads get an outline box of their shape bounds. An empty shape, or a
        // shape lookup that throws, falls back to the full unit cube, and no faces are emitted.
        if (kn.modelOnly[pi]) {
            mesh.modelOnly++;
            AABB box;
            try {
                VoxelShape sh = bs.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                box = sh.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : sh.bounds();
            } catch (RuntimeException e) {
                box = new AABB(0, 0, 0, 1, 1, 1);
            }
            box(mesh.lines, x + (float) box.minX, y + (float) box.minY, z + (float) box.minZ,
                    x + (float) box.maxX, y + (float) box.maxY, z + (float) box.maxZ, job.lineW(),
                    argb(ice, 0.5f * fa, 1.00f));
            return;
        }

        BakedModel m = bd.getBlockModel(bs);
        // Only opaque blocks get per-face edge lines; other blocks instead outline their free
        // quads further down.
        boolean full = kn.opaque[pi];

        for (Direction d : Direction.values()) {
            // only uncovered faces; LOD2 keeps just the top face
            int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
            if (solid(b, kn, nx, ny, nz)) continue;
            if (lod >= 2 && d != Direction.UP) continue;
            // Reseeding before each getQuads call lets every query for this cell start from the
            // same random state, however many faces came before.
            rnd.setSeed(hash(x, y, z));
            List<BakedQuad> qs = m.getQuads(bs, d, rnd);
            // Faces are nearly transparent at 0.13 alpha (scaled by fa) and tinted per direction
            // by shade.
            int faceC = argb(ice, 0.13f * fa, shade(d));
            for (BakedQuad q : qs) quad(mesh.faces, q, x, y, z, faceC);
            if (full) {
                int lineC = argb(ice, 0.62f * fa, (dms && d == Direction.UP) ? 1.30f : 1.00f);
                for (Direction e : Direction.values()) {
                    // Skipping the two directions on d's axis leaves four neighbours, one for each
                    // edge of face d.
                    if (e.getAxis() == d.getAxis()) continue;
                    int ex = x + e.getStepX(), ey = y + e.getStepY(), ez = z + e.getStepZ();
                    // no edge where the face continues flat into the neighbour's face
                    boolean contact = solid(b, kn, ex, ey, ez)
                            && !solid(b, kn, ex + d.getStepX(), ey + d.getStepY(), ez + d.getStepZ());
                    // Example: for face UP with e = NORTH, an opaque north neighbour that has open
                    // space above it has a flush top, so that edge is skipped.
                    if (!contact) edge(mesh.lines, edgeSeen, x, y, z, d, e, job.lineW(), lineC);
                }
            }
        }
        // LOD2 never adds free quads.
        if (lod >= 2) return;

        // free (non-cullface) quads, LOD0/1 only
        rnd.setSeed(hash(x, y, z));
        List<BakedQuad> free = m.getQuads(bs, null, rnd);
        if (free.isEmpty()) return;
        int freeC = argb(ice, 0.13f * fa, 0.90f);
        int edgeC = argb(ice, 0.55f * fa, 1.00f);
        for (BakedQuad q : free) {
            quad(mesh.faces, q, x, y, z, freeC);
            // Past the budget, free quads are still emitted; only their outlines are dropped.
            if (!full && mesh.quads() < SEC_QUADS) outline(mesh.lines, edgeSeen, q, x, y, z, job.lineW(), edgeC);
        }
    }

    private static void natural(Mesh mesh, SceneBlob b, Kinds kn, int x, int y, int z, byte cls, float fa,
                                long hh, Job job, int ice) {
        // The budget check covers the whole cell, so once it is reached natural and fluid cells
        // add nothing.
        if (mesh.quads() >= SEC_QUADS) return;
        int lod = job.lod();
        // Fluid dots are fainter (0.24 against 0.45 alpha) and slightly darker (0.85 against 1.00
        // scale).
        int colour = argb(ice, (cls == C_FLUID ? 0.24f : 0.45f) * fa, cls == C_FLUID ? 0.85f : 1.00f);

        if (cls == C_FLUID) {
            // surface cells only, thinned by the hash
            int up = b.cells[b.idx(x, Math.min(b.sy - 1, y + 1), z)] & 0xFFFF;
            if (y + 1 < b.sy && kn.cls[up] == C_FLUID) return;
            // At LOD0 a surface cell needs bit 0 clear, about one cell in two; from LOD1 on it
            // needs both low bits clear, about one in four.
            if ((hh & 3) != 0 && lod >= 1) return;
            if ((hh & 1) != 0) return;
            dot(mesh.lines, x + 0.5f, y + 0.9f, z + 0.5f, job.dotSize(), colour);
            return;
        }

        // hh is never negative, so the remainder is safe. LOD1 keeps about half the natural cells
        // and LOD2 about a quarter.
        int every = lod == 0 ? 1 : (lod == 1 ? 2 : 4);
        if (hh % every != 0) return;

        for (Direction d : Direction.values()) {
            if (lod >= 2 && d != Direction.UP) continue;
            if (solid(b, kn, x + d.getStepX(), y + d.getStepY(), z + d.getStepZ())) continue;
            // jitter the dot within the face so the cloud looks placed, not snapped
            float jx = ((hh >>> (8 + d.ordinal() * 4)) & 15) / 20f - 0.375f;
            float jy = ((hh >>> (12 + d.ordinal() * 4)) & 15) / 20f - 0.375f;
            // The centre sits on the face itself, half a block from the cell centre toward d.
            float cx = x + 0.5f + d.getStepX() * 0.5f, cy = y + 0.5f + d.getStepY() * 0.5f,
                  cz = z + 0.5f + d.getStepZ() * 0.5f;
            // Jitter is applied only along the two axes lying in the face plane.
            switch (d.getAxis()) {
                case X -> { cy += jx; cz += jy; }
                case Y -> { cx += jx; cz += jy; }
                default -> { cx += jx; cy += jy; }
            }
            // Side and bottom dots keep three fifths of the alpha through dim.
            dot(mesh.lines, cx, cy, cz, job.dotSize(), d == Direction.UP ? colour : dim(colour));
        }
    }

    // ------------------------------------------------------------------ geometry primitives

    private static void quad(Geo out, BakedQuad q, int ox, int oy, int oz, int argb) {
        int[] vd = q.getVertices();
        // w8 is the number of ints per vertex. Position is read from the first three ints and u, v
        // from ints four and five. The model-space position is then offset by the cell.
        int w8 = vd.length / 4;
        for (int i = 0; i < 4; i++) {
            int o = i * w8;
            out.v(ox + Float.intBitsToFloat(vd[o]), oy + Float.intBitsToFloat(vd[o + 1]),
                  oz + Float.intBitsToFloat(vd[o + 2]), Float.intBitsToFloat(vd[o + 4]),
                  Float.intBitsToFloat(vd[o + 5]), argb);
        }
    }

    private static void outline(Geo out, LongOpenHashSet seen, BakedQuad q, int ox, int oy, int oz, float t, int argb) {
        int[] vd = q.getVertices();
        int w8 = vd.length / 4;
        for (int i = 0; i < 4; i++) {
            // n is the next corner, wrapping from the fourth back to the first.
            int o = i * w8, n = ((i + 1) & 3) * w8;
            float ax = ox + Float.intBitsToFloat(vd[o]), ay = oy + Float.intBitsToFloat(vd[o + 1]), az = oz + Float.intBitsToFloat(vd[o + 2]);
            float bx = ox + Float.intBitsToFloat(vd[n]), by = oy + Float.intBitsToFloat(vd[n + 1]), bz = oz + Float.intBitsToFloat(vd[n + 2]);
            // Endpoints are rounded to sixteenths of a block, and the smaller key goes first, so
            // two quads sharing an edge in either direction produce the same key. Each field keeps
            // 15 bits, so coordinates wrap every 2048 blocks.
            long ka = qkey(ax, ay, az), kb = qkey(bx, by, bz);
            long key = ka < kb ? ka * 0x9E3779B97F4A7C15L + kb : kb * 0x9E3779B97F4A7C15L + ka;
            if (seen.add(key)) bar(out, ax, ay, az, bx, by, bz, t, argb);
        }
    }

    private static long qkey(float x, float y, float z) {
        return ((Math.round(x * 16) & 0x7FFFL) << 30) | ((Math.round(y * 16) & 0x7FFFL) << 15) | (Math.round(z * 16) & 0x7FFFL);
    }

    private static void edge(Geo out, LongOpenHashSet seen, int x, int y, int z, Direction f, Direction e, float t, int argb) {
        // p is the edge's lower end: one is added on each axis where the face or side direction
        // points positive.
        int px = x + (f.getStepX() > 0 || e.getStepX() > 0 ? 1 : 0);
        int py = y + (f.getStepY() > 0 || e.getStepY() > 0 ? 1 : 0);
        int pz = z + (f.getStepZ() > 0 || e.getStepZ() > 0 ? 1 : 0);
        // Axis ordinals sum to 3, so this gives the third axis. Example: face UP (1) with side
        // EAST (0) gives axis 2, z; the edge runs from (x+1, y+1, z) to (x+1, y+1, z+1).
        int axis = 3 - f.getAxis().ordinal() - e.getAxis().ordinal();
        // Ten bits per coordinate, so positions wrap every 1024 blocks. A neighbour sharing the
        // edge builds the same key and is skipped.
        long key = ((long) (px & 1023) << 32) | ((long) (py & 1023) << 20) | ((long) (pz & 1023) << 8) | axis;
        if (!seen.add(key)) return;
        float ax = px, ay = py, az = pz;
        float bx = px + (axis == 0 ? 1 : 0), by = py + (axis == 1 ? 1 : 0), bz = pz + (axis == 2 ? 1 : 0);
        bar(out, ax, ay, az, bx, by, bz, t, argb);
    }

    private static void box(Geo out, float x0, float y0, float z0, float x1, float y1, float z1, float t, int argb) {
        // Four bars around each of the bottom and top rectangles, plus the four vertical bars
        // below, make the box's 12 edges.
        for (float y : new float[] {y0, y1}) {
            bar(out, x0, y, z0, x1, y, z0, t, argb); bar(out, x0, y, z1, x1, y, z1, t, argb);
            bar(out, x0, y, z0, x0, y, z1, t, argb); bar(out, x1, y, z0, x1, y, z1, t, argb);
        }
        bar(out, x0, y0, z0, x0, y1, z0, t, argb); bar(out, x1, y0, z0, x1, y1, z0, t, argb);
        bar(out, x0, y0, z1, x0, y1, z1, t, argb); bar(out, x1, y0, z1, x1, y1, z1, t, argb);
    }

    /**
     * Thick line drawn as two crossed quads of half-width {@code t} along the segment.
     * A zero-length segment emits nothing.
     */
    static void bar(Geo out, float ax, float ay, float az, float bx, float by, float bz, float t, int argb) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float rx, ry, rz;
        // The reference offset is x for mostly vertical segments and y otherwise, so it is never
        // parallel to a non-zero segment. Without that, the cross product below would vanish.
        if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > Math.abs(dz)) { rx = t; ry = 0; rz = 0; }
        else { rx = 0; ry = t; rz = 0; }
        // u is the segment direction crossed with r, scaled to length t, which makes the second
        // quad perpendicular to the first.
        float ux = dy * rz - dz * ry, uy = dz * rx - dx * rz, uz = dx * ry - dy * rx;
        float m = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (m < 1e-6f) return;
        ux = ux / m * t; uy = uy / m * t; uz = uz / m * t;
        out.v(ax - rx, ay - ry, az - rz, 0, 0, argb); out.v(bx - rx, by - ry, bz - rz, 0, 0, argb);
        out.v(bx + rx, by + ry, bz + rz, 0, 0, argb); out.v(ax + rx, ay + ry, az + rz, 0, 0, argb);
        out.v(ax - ux, ay - uy, az - uz, 0, 0, argb); out.v(bx - ux, by - uy, bz - uz, 0, 0, argb);
        out.v(bx + ux, by + uy, bz + uz, 0, 0, argb); out.v(ax + ux, ay + uy, az + uz, 0, 0, argb);
    }

    /**
     * Dot made of three axis-aligned quads of half-size {@code s} crossing at the centre.
     */
    static void dot(Geo out, float cx, float cy, float cz, float s, int argb) {
        // One quad each in the xy, yz and xz planes through the centre, 12 vertices in all.
        out.v(cx - s, cy - s, cz, 0, 0, argb); out.v(cx + s, cy - s, cz, 0, 0, argb);
        out.v(cx + s, cy + s, cz, 0, 0, argb); out.v(cx - s, cy + s, cz, 0, 0, argb);
        out.v(cx, cy - s, cz - s, 0, 0, argb); out.v(cx, cy - s, cz + s, 0, 0, argb);
        out.v(cx, cy + s, cz + s, 0, 0, argb); out.v(cx, cy + s, cz - s, 0, 0, argb);
        out.v(cx - s, cy, cz - s, 0, 0, argb); out.v(cx + s, cy, cz - s, 0, 0, argb);
        out.v(cx + s, cy, cz + s, 0, 0, argb); out.v(cx - s, cy, cz + s, 0, 0, argb);
    }

    // ------------------------------------------------------------------ helpers

    static float shade(Direction d) {
        // East and west fall to the default 0.70.
        return switch (d) {
            case UP -> 1.00f;
            case DOWN -> 0.55f;
            case NORTH, SOUTH -> 0.80f;
            default -> 0.70f;
        };
    }

    /** Tint colour {@code ice} with each channel scaled by {@code scale} (capped at 255) and alpha {@code a}. */
    static int argb(int ice, float a, float scale) {
        // Example: ice 0x80C0FF with scale 1.30 gives r 166, g 249, and b 331, which is capped at
        // 255. Alpha is clamped to 0..255 and never taken from ice.
        int r = Math.min(255, (int) ((ice >>> 16 & 0xFF) * scale));
        int g = Math.min(255, (int) ((ice >>> 8 & 0xFF) * scale));
        int bl = Math.min(255, (int) ((ice & 0xFF) * scale));
        int al = Math.max(0, Math.min(255, (int) (a * 255)));
        return al << 24 | r << 16 | g << 8 | bl;
    }

    private static int dim(int argb) {
        // Alpha drops to three fifths, for example 115 becomes 69, while RGB is untouched.
        int a = (argb >>> 24) * 3 / 5;
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Stable hash — also the dissolve key, so a block's fate never changes frame to frame. */
    static long hash(int x, int y, int z) {
        // Each coordinate is multiplied by a different odd 64-bit constant before the
        // xor-shift-multiply mix. The final mask clears the sign bit, which keeps the remainder in
        // natural non-negative.
        long h = (long) x * 0x9E3779B97F4A7C15L ^ (long) y * 0xC2B2AE3D27D4EB4FL ^ (long) z * 0x165667B19E3779F9L;
        h ^= (h >>> 31);
        h *= -2960836687051489901L;
        return (h ^ (h >>> 29)) & 0x7FFFFFFFFFFFFFFFL;
    }
}
