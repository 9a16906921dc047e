// Stand-in for net.minecraft.world.entity.LivingEntity: holds only what vectoritems calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health, absorption;
    public int hurtTime, hurtDuration = 10, deathTime;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (EquipmentSlot s : EquipmentSlot.values()) equipment.put(s, ItemStack.EMPTY);
        health = getMaxHealth();
    }

    /**
     * Fixed at 20 in this stub, whereas the game reads the max-health attribute, so every subclass
     * starts at and is clamped to 20.
     */
    public float getMaxHealth() { return 20.0F; }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(getMaxHealth(), h)); }
    public float getAbsorptionAmount() { return absorption; }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    @Override public boolean isPickable() { return !isRemoved(); }
    public boolean isBaby() { return false; }

    public ItemStack getItemBySlot(EquipmentSlot s) { return equipment.get(s); }
    public void setItemSlot(EquipmentSlot s, ItemStack stack) { equipment.put(s, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }
    /** Sum of the defense of the armour worn. */
    public int getArmorValue() {
        int v = 0;
        for (ItemStack s : getArmorSlots()) if (s.getItem() instanceof ArmorItem a) v += a.getDefense();
        return v;
    }

    /** Takes damage (absorption first); refused while the last hit is still fresh. */
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, which lets a stronger hit through its invulnerability window and
        // reduces damage by armour, enchantments and effects, this stub refuses every hit while
        // hurtTime is above zero and applies the full amount.
        if (isRemoved() || isDeadOrDying() || hurtTime > 0 || amount <= 0) return false;
        lastDamageSource = source;
        float a = Math.min(absorption, amount);
        absorption -= a;
        setHealth(health - (amount - a));
        hurtTime = hurtDuration;
        if (isDeadOrDying()) die(source);
        return true;
    }
    /**
     * Empty here; the game's die handles drops, death effects and stats.
     */
    public void die(DamageSource source) {}
    public void push(double dx, double dy, double dz) { setDeltaMovement(getDeltaMovement().add(dx, dy, dz)); }

    @Override public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && ++deathTime >= 20) discard();
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() > 1.0E-7 || !onGround()) {
            double dy = isNoGravity() ? v.y : v.y - 0.08;
            move(new Vec3(v.x, dy, v.z));
            setDeltaMovement(v.x * 0.6, onGround() ? 0 : dy * 0.98, v.z * 0.6);
        }
    }

    @Override protected void addAdditionalSaveData(CompoundTag t) {
        t.putFloat("Health", health); t.putFloat("AbsorptionAmount", absorption); t.putInt("HurtTime", hurtTime);
        // Unlike the game's save format, this writes one Equipment list in EquipmentSlot order
        // holding only id, count and damage, so any other stack data is lost.
        ListTag eq = new ListTag();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            CompoundTag e = new CompoundTag();
            ItemStack st = equipment.get(s);
            e.putString("id", BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
            e.putInt("count", st.getCount());
            e.putInt("damage", st.getDamageValue());
            eq.add(e);
        }
        t.put("Equipment", eq);
    }
    @Override protected void readAdditionalSaveData(CompoundTag t) {
        health = t.getFloat("Health"); absorption = t.getFloat("AbsorptionAmount"); hurtTime = t.getInt("HurtTime");
        ListTag eq = t.getList("Equipment", Tag.TAG_COMPOUND);
        List<EquipmentSlot> slots = new ArrayList<>(List.of(EquipmentSlot.values()));
        for (int i = 0; i < eq.size() && i < slots.size(); i++) {
            CompoundTag e = eq.getCompound(i);
            var item = BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(e.getString("id")));
            ItemStack st = e.getInt("count") <= 0 ? ItemStack.EMPTY : new ItemStack(item, e.getInt("count"));
            if (!st.isEmpty()) st.setDamageValue(e.getInt("damage"));
            equipment.put(slots.get(i), st);
        }
    }
}
