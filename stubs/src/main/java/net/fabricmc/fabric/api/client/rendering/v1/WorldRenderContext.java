// Stand-in for net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;

public interface WorldRenderContext {
    Camera camera();
    PoseStack matrixStack();
    MultiBufferSource consumers();
    DeltaTracker tickCounter();
    ClientLevel world();
}
