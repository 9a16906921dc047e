// Stand-in for net.minecraft.world.entity.decoration.ArmorStand: holds only what vectoritems calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /**
     * No setters exist here; only loaded save data can set these flags.
     */
    private boolean marker, small;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public boolean isMarker() { return marker; }
    public boolean isSmall() { return small; }
    @Override public boolean isPickable() { return super.isPickable() && !marker; }

    @Override protected void addAdditionalSaveData(CompoundTag t) {
        super.addAdditionalSaveData(t); t.putBoolean("Marker", marker); t.putBoolean("Small", small);
    }
    @Override protected void readAdditionalSaveData(CompoundTag t) {
        super.readAdditionalSaveData(t); marker = t.getBoolean("Marker"); small = t.getBoolean("Small");
    }
}
