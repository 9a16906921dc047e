// Stand-in for net.minecraft.world.entity.decoration.ItemFrame: holds only what vectoritems calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack s) { item = s; }

    @Override protected void addAdditionalSaveData(CompoundTag t) {
        // The game saves the framed item as a full stack with rotation and drop chance; this stub
        // keeps only id and count.
        t.putString("Item", BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
        t.putInt("Count", item.getCount());
    }
    @Override protected void readAdditionalSaveData(CompoundTag t) {
        item = t.getInt("Count") <= 0 ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(t.getString("Item"))), t.getInt("Count"));
    }
}
