// Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer: holds only what vectoritems calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /** Writes every quad of the model (all faces and the unsided ones) into the consumer, tinted by (r, g, b). */
    public void renderModel(PoseStack.Pose pose, VertexConsumer out, BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay) {
        RandomSource rnd = RandomSource.create(42L);
        // Every quad is tinted by (r, g, b) here, while the game tints only quads whose isTinted
        // is true and draws the others white.
        for (Direction d : Direction.values()) put(pose, out, model.getQuads(state, d, rnd), r, g, b, light, overlay);
        put(pose, out, model.getQuads(state, null, rnd), r, g, b, light, overlay);
    }

    private static void put(PoseStack.Pose pose, VertexConsumer out, java.util.List<BakedQuad> quads, float r, float g, float b, int light, int overlay) {
        for (BakedQuad q : quads) {
            int[] v = q.getVertices();
            Direction n = q.getDirection();
            for (int i = 0; i < 4; i++) {
                out.addVertex(pose, Float.intBitsToFloat(v[i * 8]), Float.intBitsToFloat(v[i * 8 + 1]), Float.intBitsToFloat(v[i * 8 + 2]))
                        .setColor(r, g, b, 1.0F)
                        .setUv(Float.intBitsToFloat(v[i * 8 + 4]), Float.intBitsToFloat(v[i * 8 + 5]))
                        .setOverlay(overlay).setLight(light)
                        .setNormal(pose, n.getStepX(), n.getStepY(), n.getStepZ());
            }
        }
    }
}
