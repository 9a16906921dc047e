// Stand-in for net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap: holds only what vectoritems calls.
package net.fabricmc.fabric.api.blockrenderlayer.v1;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

public final class BlockRenderLayerMap {
    public static final BlockRenderLayerMap INSTANCE = new BlockRenderLayerMap();
    private final Map<Block, RenderType> layers = new IdentityHashMap<>();

    private BlockRenderLayerMap() {}

    public void putBlock(Block b, RenderType t) { layers.put(b, t); }
    public void putBlocks(RenderType t, Block... blocks) { for (Block b : blocks) layers.put(b, t); }
    /** The layer a block's model is drawn in (solid unless a mod said otherwise). */
    public RenderType layerOf(Block b) { return layers.getOrDefault(b, RenderType.solid()); }
}
