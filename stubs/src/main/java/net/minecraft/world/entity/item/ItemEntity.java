// Stand-in for net.minecraft.world.entity.item.ItemEntity: holds only what vectoritems calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack s) { item = s; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int t) { pickupDelay = t; }

    /** Falls, ages and vanishes after five minutes or when emptied. */
    @Override public void tick() {
        // Nearby item stacks never merge here, unlike the game.
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0) pickupDelay--;
        Vec3 v = getDeltaMovement();
        move(new Vec3(v.x, v.y - 0.04, v.z));
        setDeltaMovement(v.x * 0.98, onGround() ? 0 : (v.y - 0.04) * 0.98, v.z * 0.98);
        if (++age >= 6000) discard();
    }

    /**
     * Unlike the game, health, pickup delay and item components are not saved, so a reloaded item
     * can be picked up at once.
     */
    @Override protected void addAdditionalSaveData(CompoundTag t) {
        t.putInt("Age", age);
        t.putString("Item", BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
        t.putInt("Count", item.getCount());
    }
    @Override protected void readAdditionalSaveData(CompoundTag t) {
        age = t.getInt("Age");
        item = t.getInt("Count") <= 0 ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(t.getString("Item"))), t.getInt("Count"));
    }
}
