// Stand-in for net.minecraft.world.level.block.RenderShape: holds only what vectoritems calls.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
