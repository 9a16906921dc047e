package technologies.next.items;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A fast plasma bolt: no gravity, no water drag, only hits foes (magic damage plus a push along
 * its flight direction), and is discarded on any impact or after {@link #MAX_LIFE} ticks.
 */
public class PlasmaBoltEntity extends AbstractArrow {
    /** Launch speed and spread. */
    public static final float SPEED = 8f;
    /**
     * Zero spread: the bolt leaves exactly along the aim.
     */
    public static final float SPREAD = 0f;

    /** Knockback strength applied to a hit foe. */
    private static final double PUSH = 0.42;

    /** Flight time in ticks before the bolt is discarded. */
    private static final int MAX_LIFE = 40;

    /**
     * Ticks flown so far; counted up in tick().
     */
    private int flight;

    public PlasmaBoltEntity(EntityType<? extends PlasmaBoltEntity> type, Level world) {
        super(type, world);
    }

    public PlasmaBoltEntity(Level world, double x, double y, double z) {
        super(VectorItems.PLASMA_BOLT, world);
        setPos(x, y, z);
    }

    /** Flies straight: no gravity. */
    @Override
    protected double getDefaultGravity() {
        return 0;
    }

    /** No slowdown in water. */
    @Override
    protected float getWaterInertia() {
        // Velocity is multiplied by this each tick in water; 1 keeps full speed.
        return 1f;
    }

    /** Only foes can be hit. */
    @Override
    protected boolean canHitEntity(Entity entity) {
        if (!super.canHitEntity(entity)) return false;
        // Runs after the parent's checks. Entities that are not living foes are never hit, so the
        // bolt flies through them.
        return entity instanceof LivingEntity le && SentryTurretBlockEntity.isFoe(le);
    }

    /** Foes take magic damage and a push along the flight direction; the bolt is then discarded. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        var w = level();
        if (!w.isClientSide && hit.getEntity() instanceof LivingEntity le) {
            // Damage comes from the base damage set on the bolt.
            float dmg = (float) getBaseDamage();
            if (SentryTurretBlockEntity.isFoe(le)) {
                le.hurt(w.damageSources().magic(), dmg);
                Vec3 v = getDeltaMovement();
                double len = v.length();
                // A near-zero velocity has no direction to normalise, so the push is skipped.
                if (len > 1.0e-6) {
                    // The push is the unit flight direction times PUSH, with an upward part of at
                    // least 0.12 × 0.42 ≈ 0.05, so even a downward shot lifts the foe slightly.
                    le.push(v.x / len * PUSH, Math.max(v.y / len, 0.12) * PUSH, v.z / len * PUSH);
                    // hurtMarked makes the new velocity sync to the client.
                    le.hurtMarked = true;
                }
                w.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXTINGUISH_FIRE,
                        SoundSource.HOSTILE, 0.35f, 1.7f);
            }
        }
        // Discarded on both sides, whether or not the target was a foe.
        discard();
    }

    /** Block impact: a fizz sound, then the bolt is discarded. */
    @Override
    protected void onHitBlock(BlockHitResult hit) {
        var w = level();
        if (!w.isClientSide) {
            w.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXTINGUISH_FIRE,
                    SoundSource.BLOCKS, 0.28f, 2.0f);
        }
        // Block hits never leave the bolt stuck in the ground.
        discard();
    }

    /** Discards the bolt once its flight time runs out. */
    @Override
    public void tick() {
        super.tick();
        // super.tick() may already have discarded the bolt on impact. The count is raised before
        // the test, so the bolt flies 40 ticks and is discarded on the 41st.
        if (++flight > MAX_LIFE && !isRemoved()) discard();
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Required by AbstractArrow. The bolt is discarded on every impact, so it never lies about
        // to be picked up.
        return new ItemStack(Items.ARROW);
    }
}
