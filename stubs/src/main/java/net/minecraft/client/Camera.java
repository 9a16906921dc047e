// Stand-in for net.minecraft.client.Camera: holds only what vectoritems calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/** The viewpoint of a frame: at the camera entity's eyes, turned as it looks. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private Entity entity;

    /** Places the camera for a frame (the game's first-person view). */
    public void setup(BlockGetter level, Entity e, boolean detached, boolean mirrored, float partialTick) {
        entity = e;
        position = e.getEyePosition(partialTick);
        xRot = e.getViewXRot(partialTick);
        yRot = e.getViewYRot(partialTick);
    }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Entity getEntity() { return entity; }
    protected void setPosition(Vec3 p) { position = p; }
    protected void setRotation(float yaw, float pitch) { yRot = yaw; xRot = pitch; }
}
