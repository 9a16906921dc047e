// Stand-in for net.minecraft.world.entity.monster.Enemy: holds only what vectoritems calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
