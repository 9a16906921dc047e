// Stand-in for net.minecraft.world.level.LightLayer: holds only what vectoritems calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
