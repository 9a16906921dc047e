// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer: holds only what vectoritems calls.
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The stand-in's chunk codec. Layout: {@code DataVersion, xPos, zPos, yPos, Status,
 * sections: [{Y: byte, block_states: {palette, data}}], block_entities: [{id, x, y, z, …}]}.
 */
public final class ChunkSerializer {
    private ChunkSerializer() {}

    public static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());

    public static CompoundTag write(LevelChunk c, HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        t.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        t.putInt("xPos", c.getPos().x); t.putInt("zPos", c.getPos().z); t.putInt("yPos", c.getMinSection());
        t.putString("Status", ChunkStatus.FULL.getName());
        ListTag sections = new ListTag();
        for (int i = 0; i < c.getSectionsCount(); i++) {
            PalettedContainer<BlockState> s = c.getSection(i);
            if (s == null) continue;
            // Only Y and block_states are written, with no biomes or light data, which Minecraft
            // also saves per section.
            CompoundTag st = new CompoundTag();
            st.putByte("Y", (byte) (i + c.getMinSection()));
            st.put("block_states", BLOCK_STATE_CODEC.encodeStart(NbtOps.INSTANCE, s).getOrThrow());
            sections.add(st);
        }
        t.put("sections", sections);
        ListTag bes = new ListTag();
        for (BlockEntity be : c.getBlockEntities().values()) bes.add(be.saveWithFullMetadata(registries));
        t.put("block_entities", bes);
        return t;
    }

    /** The client's copy: sections as saved, block entities as their update tags. */
    public static CompoundTag writeForClient(LevelChunk c, HolderLookup.Provider registries) {
        CompoundTag t = write(c, registries);
        ListTag bes = new ListTag();
        for (BlockEntity be : c.getBlockEntities().values()) {
            CompoundTag b = be.getUpdateTag(registries);
            var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
            if (id != null) b.putString("id", id.toString());
            b.putInt("x", be.getBlockPos().getX()); b.putInt("y", be.getBlockPos().getY()); b.putInt("z", be.getBlockPos().getZ());
            bes.add(b);
        }
        t.put("block_entities", bes);
        return t;
    }

    public static LevelChunk read(Level level, ChunkPos pos, CompoundTag t) {
        LevelChunk c = new LevelChunk(level, pos);
        ListTag sections = t.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag st = sections.getCompound(i);
            int si = st.getByte("Y") - c.getMinSection();
            if (si < 0 || si >= c.getSectionsCount()) continue;
            BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, st.getCompound("block_states")).result().ifPresent(s -> c.setSection(si, s));
        }
        ListTag bes = t.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag b = bes.getCompound(i);
            BlockPos p = new BlockPos(b.getInt("x"), b.getInt("y"), b.getInt("z"));
            // Builds each block entity right away, unlike Minecraft, which keeps the tag pending
            // until the chunk becomes a full one.
            BlockEntity be = BlockEntity.loadStatic(p, c.getBlockState(p), b, level.registryAccess());
            if (be != null) c.setBlockEntity(be);
        }
        return c;
    }
}
