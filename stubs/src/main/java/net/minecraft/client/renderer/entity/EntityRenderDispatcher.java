// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds only what vectoritems calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/** Draws entities with their registered renderer; others as their bounding box outline. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Camera camera = new Camera();
    private boolean renderShadow = true;

    public void registerProvider(EntityType<?> type, EntityRendererProvider<?> p) { providers.put(type, p); renderers.remove(type); }
    public void prepare(Camera c) { camera = c; }
    /**
     * The flag is stored but render never reads it or draws a shadow, unlike the game's
     * dispatcher, which draws a shadow under the entity when shadows are on.
     */
    public void setRenderShadow(boolean b) { renderShadow = b; }

    /** The camera's rotation, for sprites that face the viewer. */
    public Quaternionf cameraOrientation() {
        return new Quaternionf().rotationYXZ((float) Math.toRadians(-camera.getYRot()), (float) Math.toRadians(camera.getXRot()), 0);
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E> getRenderer(E e) {
        return (EntityRenderer<? super E>) renderers.computeIfAbsent(e.getType(), t -> {
            EntityRendererProvider<?> p = providers.get(t);
            return p == null ? null : p.create(new EntityRendererProvider.Context(this));
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> void render(E e, double x, double y, double z, float yaw, float pt, PoseStack ms, MultiBufferSource buffers, int light) {
        ms.pushPose();
        ms.translate(x, y, z);
        EntityRenderer r = getRenderer(e);
        if (r != null) r.render(e, yaw, pt, ms, buffers, light);
        else {
            // An entity type with no provider is drawn here as a white outline of its bounding
            // box, moved to the entity's origin; the game's dispatcher has no such fallback.
            AABB b = e.getBoundingBox().move(-e.getX(), -e.getY(), -e.getZ());
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (int i = 0; i < 8; i++)
                for (int bit = 1; bit < 8; bit <<= 1) {
                    if ((i & bit) != 0) continue;       // each edge once: from the corner with that bit clear
                    int j = i | bit;
                    lines.addVertex(ms.last(), (float) xs[i & 1], (float) ys[i >> 1 & 1], (float) zs[i >> 2 & 1]).setColor(-1).setNormal(0, 1, 0);
                    lines.addVertex(ms.last(), (float) xs[j & 1], (float) ys[j >> 1 & 1], (float) zs[j >> 2 & 1]).setColor(-1).setNormal(0, 1, 0);
                }
        }
        ms.popPose();
    }
}
