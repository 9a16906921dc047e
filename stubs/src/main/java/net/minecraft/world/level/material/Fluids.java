// Stand-in for net.minecraft.world.level.material.Fluids: holds only what vectoritems calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid("empty");
    /**
     * Flowing water shares this fluid here (see getFlowing), while the game has a separate flowing
     * fluid, so is(Fluids.WATER) differs for flowing states.
     */
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    static {
        FluidTags.WATER.add(WATER);
        FluidTags.LAVA.add(LAVA);
    }
}
