// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus: holds only what vectoritems calls.
package net.minecraft.world.level.chunk.status;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Generation stages, in order; a chunk at FULL is playable. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 1);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 2);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 3);
    public static final ChunkStatus FULL = new ChunkStatus("full", 4);
    private static final List<ChunkStatus> ALL = List.of(EMPTY, NOISE, SURFACE, FEATURES, FULL);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) { this.name = name; this.index = index; }

    /** The status saved under {@code name} ("minecraft:full" or "full"); unknown names read as EMPTY. */
    public static ChunkStatus byName(String name) {
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null || !id.getNamespace().equals("minecraft")) return EMPTY;
        for (ChunkStatus s : ALL) if (s.name.equals(id.getPath())) return s;
        return EMPTY;
    }
    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }
    public String getName() { return "minecraft:" + name; }
    @Override public String toString() { return getName(); }
}
