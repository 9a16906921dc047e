// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow: holds only what vectoritems calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A projectile that flies along its motion, hits the first entity or block in its path, and slows in air and water. */
public abstract class AbstractArrow extends Entity {
    private double baseDamage = 2.0;
    private Entity owner;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected abstract ItemStack getDefaultPickupItem();
    protected double getDefaultGravity() { return 0.05; }
    protected float getWaterInertia() { return 0.6F; }
    protected boolean canHitEntity(Entity e) { return e.isAlive() && !e.isSpectator() && e.isPickable() && e != owner; }
    /**
     * Empty here; the game's arrows deal damage from their speed and base damage on an entity hit.
     */
    protected void onHitEntity(EntityHitResult hit) {}
    /**
     * Empty here, so after a block hit the arrow flies on from the hit point instead of sticking
     * in the block as the game's arrows do.
     */
    protected void onHitBlock(BlockHitResult hit) {}

    public Entity getOwner() { return owner; }
    public void setBaseDamage(double d) { baseDamage = d; }
    public double getBaseDamage() { return baseDamage; }

    /** Aims along (x, y, z) at {@code speed} blocks/tick, spread by {@code inaccuracy}. */
    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).normalize();
        if (inaccuracy > 0) {
            var r = level().getRandom();
            v = v.add(r.nextGaussian() * 0.0075 * inaccuracy, r.nextGaussian() * 0.0075 * inaccuracy, r.nextGaussian() * 0.0075 * inaccuracy);
        }
        v = v.scale(speed);
        setDeltaMovement(v);
        setYRot((float) Math.toDegrees(Math.atan2(v.x, v.z)));
        setXRot((float) Math.toDegrees(Math.atan2(v.y, v.horizontalDistance())));
    }

    @Override public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 from = position(), v = getDeltaMovement(), to = from.add(v);
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        HitResult hit = block.getType() == HitResult.Type.MISS ? null : block;
        if (hit != null) to = hit.getLocation();
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(this, from, to, getBoundingBox().expandTowards(v).inflate(1.0), this::canHitEntity, 0);
        if (eh != null) hit = eh;
        if (hit instanceof EntityHitResult e) onHitEntity(e);
        else if (hit instanceof BlockHitResult b) onHitBlock(b);
        if (isRemoved()) return;
        setPos(to.x, to.y, to.z);
        float drag = isInWater() ? getWaterInertia() : 0.99F;
        setDeltaMovement(v.x * drag, v.y * drag - getDefaultGravity(), v.z * drag);
    }
}
