// Stand-in for net.minecraft.world.InteractionHand: holds only what vectoritems calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
