// Stand-in for net.minecraft.world.entity.monster.Creeper: holds only what vectoritems calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private boolean ignited;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public boolean isIgnited() { return ignited; }
    /**
     * Only sets the flag; nothing in this stub counts down a fuse or explodes, as the game does
     * after ignition.
     */
    public void ignite() { ignited = true; }
    public int getSwellDir() { return swellDir; }
    /** Swelling direction: 1 toward exploding, -1 back down. */
    public void setSwellDir(int dir) { swellDir = dir; }

    @Override protected void addAdditionalSaveData(CompoundTag t) { super.addAdditionalSaveData(t); t.putBoolean("ignited", ignited); }
    @Override protected void readAdditionalSaveData(CompoundTag t) { super.readAdditionalSaveData(t); ignited = t.getBoolean("ignited"); }
}
