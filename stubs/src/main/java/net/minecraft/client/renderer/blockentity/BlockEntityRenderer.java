// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer: holds only what vectoritems calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T be, float partialTick, PoseStack ms, MultiBufferSource buffers, int light, int overlay);

    default boolean shouldRenderOffScreen(T be) { return false; }
    default int getViewDistance() { return 64; }
}
