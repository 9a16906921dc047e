// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher: holds only what vectoritems calls.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/** Block models: the stand-in bakes each state's outline boxes into a model (no model JSON is read). */
public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, s -> BakedModel.ofBoxes(s.getRenderShape() == RenderShape.MODEL
                ? s.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs() : java.util.List.of()));
    }
    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }
}
