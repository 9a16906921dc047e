// Stand-in for net.minecraft.world.level.border.WorldBorder: holds only what vectoritems calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Centred on 0,0 with a fixed size; the game's border can move and resize.
 */
public class WorldBorder {
    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos p) {
        double h = size / 2;
        return p.getX() + 1 > -h && p.getX() < h && p.getZ() + 1 > -h && p.getZ() < h;
    }
}
