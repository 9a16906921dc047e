// Stand-in for net.minecraft.world.level.chunk.LevelChunk: holds only what vectoritems calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded 16-wide column: one {@link PalettedContainer} per 16-high section (null = all air) and its block entities. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final int minSection;
    final PalettedContainer<BlockState>[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean loaded;

    @SuppressWarnings("unchecked")
    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        this.minSection = level.getMinBuildHeight() >> 4;
        this.sections = new PalettedContainer[(level.getMaxBuildHeight() - level.getMinBuildHeight()) >> 4];
    }

    public Level getLevel() { return level; }
    public boolean isLoaded() { return loaded; }
    void setLoaded(boolean b) { loaded = b; }

    public PalettedContainer<BlockState> getSection(int index) { return sections[index]; }
    public void setSection(int index, PalettedContainer<BlockState> s) { sections[index] = s; }
    public int getMinSection() { return minSection; }
    public int getSectionsCount() { return sections.length; }

    @Override public BlockState getBlockState(BlockPos p) { return getBlockState(p.getX(), p.getY(), p.getZ()); }
    public BlockState getBlockState(int x, int y, int z) {
        int si = (y >> 4) - minSection;
        if (si < 0 || si >= sections.length || sections[si] == null) return Blocks.AIR.defaultBlockState();
        return sections[si].get(x & 15, y & 15, z & 15);
    }

    /** Sets a state without any game logic (generation, loading). Returns the old state. */
    public BlockState setBlockStateRaw(int x, int y, int z, BlockState s) {
        int si = (y >> 4) - minSection;
        if (si < 0 || si >= sections.length) return s;
        if (sections[si] == null) {
            if (s.isAir()) return s;
            sections[si] = new PalettedContainer<>(PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());
        }
        return sections[si].getAndSet(x & 15, y & 15, z & 15, s);
    }

    /** The game's block change inside a chunk: remove/place hooks on the server and the block entity kept in step. Null if nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        // Neither heightmaps nor the chunk's unsaved flag are touched here, unlike Minecraft,
        // which updates both on each change.
        BlockState old = setBlockStateRaw(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) return null;
        boolean sameBlock = old.is(state.getBlock());
        if (!level.isClientSide) old.onRemove(level, pos, state, moved);
        else if (old.hasBlockEntity() && !sameBlock) removeBlockEntity(pos);
        if (!getBlockState(pos).is(state.getBlock())) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (be != null) addAndRegisterBlockEntity(be);
            } else {
                // The ticker is not refreshed here, unlike Minecraft.
                be.setBlockState(state);
            }
        }
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        synchronized (blockEntities) { return new LinkedHashMap<>(blockEntities); }
    }
    /**
     * Only stores the block entity, unlike Minecraft, which also registers its ticker and
     * game-event listener in a loaded chunk.
     */
    public void addAndRegisterBlockEntity(BlockEntity be) { setBlockEntity(be); }
    public void setBlockEntity(BlockEntity be) {
        BlockPos p = be.getBlockPos();
        if (!getBlockState(p).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(p.immutable(), be);
        if (old != null && old != be) old.setRemoved();
    }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Y of the highest block of the column that counts for {@code type}; one below the level bottom for an empty column. */
    public int getHeight(Heightmap.Types type, int lx, int lz) {
        int x = chunkPos.getMinBlockX() + (lx & 15), z = chunkPos.getMinBlockZ() + (lz & 15);
        // Scans sections from the top on every call, where Minecraft reads a stored heightmap.
        for (int si = sections.length - 1; si >= 0; si--) {
            if (sections[si] == null) continue;
            int base = (si + minSection) << 4;
            for (int y = base + 15; y >= base; y--) if (type.isOpaque(sections[si].get(x & 15, y & 15, z & 15))) return y;
        }
        return level.getMinBuildHeight() - 1;
    }
}
