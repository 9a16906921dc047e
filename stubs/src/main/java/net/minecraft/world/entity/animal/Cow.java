// Stand-in for net.minecraft.world.entity.animal.Cow: holds only what vectoritems calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A plain farm animal (the holo sign's and console's livestock survey counts it). */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }
}
