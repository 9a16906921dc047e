// Stand-in for net.minecraft.world.entity.Entity: holds only what vectoritems calls.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, removed, noGravity;
    public int tickCount;
    public float fallDistance;
    public boolean hurtMarked;
    private int remainingFireTicks;
    private Component customName;
    private boolean shiftKeyDown, sprinting;
    private int airSupply = 300;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component c) { customName = c; }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    /**
     * Always false here; the game's fireImmune follows the entity type, so fire-immune types still
     * burn in this stub.
     */
    public boolean fireImmune() { return false; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isSprinting() { return sprinting; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    /**
     * Any non-empty fluid counts here, lava included, sampled at the eye block (and at the feet
     * block in isInWater); the game checks water only, from state refreshed each tick.
     */
    public boolean isUnderWater() { return !level.getFluidState(BlockPos.containing(x, getEyeY(), z)).isEmpty(); }
    public boolean isInWater() { return !level.getFluidState(blockPosition()).isEmpty(); }
    public int getAirSupply() { return airSupply; }
    public int getMaxAirSupply() { return 300; }
    public boolean onGround() { return onGround; }
    public boolean isNoGravity() { return noGravity; }

    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getY(double frac) { return y + getBbHeight() * frac; }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public Vec3 getPosition(float pt) { return new Vec3(xo + (x - xo) * pt, yo + (y - yo) * pt, zo + (z - zo) * pt); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 getEyePosition(float pt) { return getPosition(pt).add(0, getEyeHeight(), 0); }
    public Vec3 getViewVector(float pt) { return Vec3.directionFromRotation(getViewXRot(pt), getViewYRot(pt)); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public float getViewXRot(float pt) { return pt == 1.0F ? xRot : xRotO + (xRot - xRotO) * pt; }
    public float getViewYRot(float pt) { return pt == 1.0F ? yRot : yRotO + (yRot - yRotO) * pt; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { yRot = r; }
    /**
     * Clamps to -90..90; the game's setXRot keeps the value as given, so 120 stays 120 there but
     * becomes 90 here.
     */
    public void setXRot(float r) { xRot = Math.max(-90, Math.min(90, r)); }
    public float getVisualRotationYInDegrees() { return yRot; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z); xo = x; yo = y; zo = z;
        setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot;
    }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public double distanceToSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public List<Entity> getPassengers() { return List.of(); }
    /** Nothing rides anything on the stand-in. */
    public Entity getVehicle() { return null; }

    /** Moves by {@code v}, stopping on top of any block collision box below. */
    public void move(Vec3 v) {
        // Much less than the game's move: there is no sideways or upward collision, only landing
        // on a collision box top in the block at or above the new feet. For example, starting at y
        // 65.2 and moving by -0.5 over a full block at y 64 gives a top of 65; 65.2 ≥ 64.499, so y
        // ends at 65.
        double nx = x + v.x, ny = y + v.y, nz = z + v.z;
        onGround = false;
        if (v.y <= 0) {
            BlockPos below = BlockPos.containing(nx, ny, nz);
            for (BlockPos p : new BlockPos[]{below, below.above()}) {
                BlockState s = level.getBlockState(p);
                var shape = s.getCollisionShape(level, p);
                if (shape.isEmpty()) continue;
                double top = p.getY() + shape.bounds().maxY;
                if (ny < top && y >= top - 1.0E-3 - Math.abs(v.y)) { ny = top; onGround = true; }
            }
        }
        setPos(nx, ny, nz);
        if (onGround) { fallDistance = 0; deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z); }
        else if (v.y < 0) fallDistance -= (float) v.y;
    }

    /** The per-tick update: remembers the old position and rotation, counts the tick, burns. */
    public void tick() { baseTick(); }
    /**
     * Fire only counts down here; the game's baseTick also deals fire damage and uses up air under
     * water.
     */
    public void baseTick() {
        xo = x; yo = y; zo = z; xRotO = xRot; yRotO = yRot;
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    /** Saved form (the stand-in's entity sync carries it to the client copy). */
    public CompoundTag saveWithoutId(CompoundTag t) {
        t.putDouble("X", x); t.putDouble("Y", y); t.putDouble("Z", z);
        t.putFloat("YRot", yRot); t.putFloat("XRot", xRot);
        t.putDouble("DX", deltaMovement.x); t.putDouble("DY", deltaMovement.y); t.putDouble("DZ", deltaMovement.z);
        t.putInt("Fire", remainingFireTicks); t.putBoolean("Sneak", shiftKeyDown);
        if (customName != null) t.putString("CustomName", customName.getString());
        addAdditionalSaveData(t);
        return t;
    }
    public void load(CompoundTag t) {
        xo = x; yo = y; zo = z; xRotO = xRot; yRotO = yRot;
        setPos(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
        yRot = t.getFloat("YRot"); xRot = t.getFloat("XRot");
        deltaMovement = new Vec3(t.getDouble("DX"), t.getDouble("DY"), t.getDouble("DZ"));
        remainingFireTicks = t.getInt("Fire"); shiftKeyDown = t.getBoolean("Sneak");
        customName = t.contains("CustomName") ? Component.literal(t.getString("CustomName")) : null;
        readAdditionalSaveData(t);
    }
    protected void addAdditionalSaveData(CompoundTag t) {}
    protected void readAdditionalSaveData(CompoundTag t) {}

    @Override public String toString() { return getClass().getSimpleName() + "[" + id + " @ " + position() + "]"; }
}
