package technologies.next.items;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Column summarizer for {@link AtlasChunk}. {@link #live} runs it over a loaded chunk; {@link #fromNbt}
 * runs it over a chunk's saved NBT payload, so both paths classify blocks the same way.
 *
 * <p>Kind byte = the block's {@link MapColor} id, or the fluid kind for water and lava. One downward scan per
 * column yields the surface and, for up to {@code UNDER_REACH} blocks below, the water depth or the first
 * solid block of a different category.
 */
public final class AtlasSampler {
    private AtlasSampler() {}

    /** Fluid kinds: water keeps its MapColor id, lava uses 62. */
    public static final byte WATER = (byte) MapColor.WATER.id, LAVA = (byte) 62;
    /** How far under the surface the scan looks for a contrasting floor. */
    public static final int UNDER_REACH = 24;

    /** Map kind: fluid wins (water/lava surfaces show the fluid, not the seabed); else the block's MapColor. */
    public static byte kind(BlockState st, BlockGetter view, BlockPos p) {
        FluidState fs = st.getFluidState();
        if (!fs.isEmpty()) return fs.is(FluidTags.LAVA) ? LAVA : WATER;
        return (byte) st.getMapColor(view, p).id;
    }

    /** What counts as surface: any collidable block or any fluid, not air, not collision-less foliage. */
    public static boolean surface(BlockState st, BlockGetter view, BlockPos p) {
        if (st.isAir()) return false;
        return !st.getCollisionShape(view, p).isEmpty() || !st.getFluidState().isEmpty();
    }

    /** Source of block states for a scan: (localX 0..15, worldY, localZ 0..15) → state. */
    public interface Reader { BlockState get(int lx, int y, int lz); }

    /**
     * One column: walk down from {@code startY} (inclusive) to {@code bottomY}; record the first surface as
     * the top layer, then look under it: below a water surface the run of fluid counts into the depth,
     * otherwise the first surface block of a different category becomes the under layer.
     */
    public static void summarize(Reader r, int lx, int lz, int startY, int bottomY,
            short[] topY, byte[] topKind, short[] underY, byte[] underKind, byte[] waterDepth) {
        // Row-major cell index with lz as the major axis: lx 3, lz 2 gives 35. Both must be 0..15.
        int i = (lz << 4) | lx;
        topY[i] = AtlasChunk.NO_Y; underY[i] = AtlasChunk.NO_Y;
        topKind[i] = 0; underKind[i] = 0; waterDepth[i] = 0;
        // Classification runs against an empty world at the origin, so the NBT path, which has no
        // level, gets the same kinds and surface tests as the live one.
        BlockGetter v = EmptyBlockGetter.INSTANCE; BlockPos o = BlockPos.ZERO;
        int y = startY;
        BlockState top = null;
        for (; y >= bottomY; y--) {
            BlockState st = r.get(lx, y, lz);
            if (surface(st, v, o)) { top = st; break; }
        }
        if (top == null) return;                 // void column — stays -32768
        byte kt = kind(top, v, o);
        topY[i] = (short) y; topKind[i] = kt;
        int cat = HoloOpts.category(kt);
        // Example: a surface at 64 scans 63 down to 40, never below bottomY.
        int floor = Math.max(bottomY, y - UNDER_REACH);
        int d = 0; boolean wet = kt == WATER;
        for (int yy = y - 1; yy >= floor; yy--) {
            BlockState st = r.get(lx, yy, lz);
            // Any non-empty fluid state counts, waterlogged blocks included. The first block
            // without fluid ends the run for the rest of the scan.
            if (wet && !st.getFluidState().isEmpty()) { d++; continue; }
            wet = false;
            if (!surface(st, v, o)) continue;    // collision-less blocks inside the column: pass
            byte kk = kind(st, v, o);
            if (HoloOpts.category(kk) == cat) continue; // same category: not a contrast
            underY[i] = (short) yy; underKind[i] = kk; break;
        }
        if (kt == WATER) {
            int depth = d + 1;                                   // the surface block itself counts
            // Depth is exact when a floor was found or the fluid ran out inside reach (d below
            // 23). A fluid run with no floor through the whole reach becomes 127. Example: top at
            // 62 and a seabed of another category at 50 give d 11 and depth 12.
            if (underY[i] != AtlasChunk.NO_Y || d < UNDER_REACH - 1) { /* depth exact */ }
            else depth = 127;                                    // deeper than we can see below: sentinel
            waterDepth[i] = (byte) Math.min(127, depth);
        }
    }

    /** Summarize a loaded chunk, starting each column at its WORLD_SURFACE height. */
    public static AtlasChunk live(Level w, LevelChunk c, long now) {
        int cx = c.getPos().x, cz = c.getPos().z;
        short[] y0 = new short[256], y1 = new short[256]; byte[] k0 = new byte[256], k1 = new byte[256], dep = new byte[256];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int bx = cx << 4, bz = cz << 4;
        Reader r = (lx, y, lz) -> c.getBlockState(p.set(bx + lx, y, bz + lz));
        int bottom = w.getMinBuildHeight();
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            int top = c.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
            summarize(r, lx, lz, top, bottom, y0, k0, y1, k1, dep);
        }
        return new AtlasChunk(cx, cz, AtlasChunk.SRC_LIVE, now, y0, k0, y1, k1, dep, now, false);
    }

    // ---- cold-read path ----------------------------------------------------------------------------------

    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES,
            Blocks.AIR.defaultBlockState());

    /**
     * Summary from a saved chunk's NBT. A chunk at status ≥ FULL is summarized from its section palettes,
     * starting at the top of the highest non-air section; any other chunk comes back as
     * {@link AtlasChunk#ungenerated}.
     */
    public static AtlasChunk fromNbt(CompoundTag nbt, int cx, int cz, int bottomY, int topY, long now) {
        String status = nbt.getString("Status");
        ChunkStatus cs = ChunkStatus.byName(status);
        if (cs == null || !cs.isOrAfter(ChunkStatus.FULL)) return AtlasChunk.ungenerated(cx, cz, now);
        // Example: bottomY -64 and topY 320 give minSec -4 and nSec 24. The shifts floor negative
        // values, so a partial section still gets a slot.
        int minSec = bottomY >> 4, nSec = ((topY - 1) >> 4) - minSec + 1;
        @SuppressWarnings("unchecked") PalettedContainer<BlockState>[] secs = new PalettedContainer[nSec];
        int highest = -1;
        net.minecraft.nbt.ListTag list = nbt.getList("sections", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag s = list.getCompound(i);
            int si = s.getByte("Y") - minSec;
            if (si < 0 || si >= nSec || !s.contains("block_states", 10)) continue;
            PalettedContainer<BlockState> pc = STATES.parse(NbtOps.INSTANCE, s.getCompound("block_states"))
                    .result().orElse(null);
            if (pc == null) continue;
            secs[si] = pc;
            // A section counts when its palette may hold a non-air state. Counting one too many
            // only adds reads of air.
            if (si > highest && pc.maybeHas(st -> !st.isAir())) highest = si;
        }
        short[] y0 = new short[256], y1 = new short[256]; byte[] k0 = new byte[256], k1 = new byte[256], dep = new byte[256];
        final BlockState air = Blocks.AIR.defaultBlockState();
        // y >> 4 and y & 15 floor for negative y, so y -1 is section -1, row 15. Missing or
        // unparsable sections read as air.
        Reader r = (lx, y, lz) -> { int si = (y >> 4) - minSec;
            return (si < 0 || si >= nSec || secs[si] == null) ? air : secs[si].get(lx, y & 15, lz); };
        if (highest < 0) { // confirmed empty chunk (void): FULL and nothing present
            java.util.Arrays.fill(y0, AtlasChunk.NO_Y); java.util.Arrays.fill(y1, AtlasChunk.NO_Y);
            return new AtlasChunk(cx, cz, AtlasChunk.SRC_DISK, now, y0, k0, y1, k1, dep, now, false);
        }
        // This is the top row of the highest non-empty section: minSec -4 and highest 7 give
        // section 3, y 63. Every column starts here. The air above its real top is not surface, so
        // the results match the heightmap start of the live path.
        int startY = ((highest + minSec) << 4) + 15;
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) summarize(r, lx, lz, startY, bottomY, y0, k0, y1, k1, dep);
        return new AtlasChunk(cx, cz, AtlasChunk.SRC_DISK, now, y0, k0, y1, k1, dep, now, false);
    }
}
