// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer: holds only what vectoritems calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Items as one flat sprite quad (the stand-in has no item models). */
public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack ms,
                             MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        // Every non-empty stack becomes one unit quad spanning the whole item sheet, with level
        // and seed ignored, unlike the game, which draws the item's baked model.
        VertexConsumer c = buffers.getBuffer(Sheets.translucentItemSheet());
        float[][] p = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
        for (float[] v : p)
            c.addVertex(ms.last(), v[0], v[1], 0).setColor(-1).setUv(v[0] + 0.5f, 0.5f - v[1]).setOverlay(overlay).setLight(light).setNormal(ms.last(), 0, 0, 1);
    }
}
