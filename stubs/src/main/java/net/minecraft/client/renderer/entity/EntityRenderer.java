// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer: holds only what vectoritems calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context ctx) { this.entityRenderDispatcher = ctx.dispatcher(); }

    public abstract ResourceLocation getTextureLocation(T entity);
    /**
     * Draws nothing here, unlike the game's base renderer, which draws the entity's name tag when
     * the entity should show one.
     */
    public void render(T entity, float yaw, float partialTick, PoseStack ms, MultiBufferSource buffers, int light) {}
}
