// Stand-in for net.minecraft.world.entity.MobCategory: holds only what vectoritems calls.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, MISC }
