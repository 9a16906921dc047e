// Stand-in for net.minecraft.world.item.Tier: holds only what vectoritems calls.
package net.minecraft.world.item;

public interface Tier {
    int getUses();
}
