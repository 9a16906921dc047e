// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider: holds only what vectoritems calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context ctx);

    /** What a renderer is made with: the dispatcher it belongs to. */
    record Context(EntityRenderDispatcher dispatcher) {}
}
