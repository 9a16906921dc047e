// Stand-in for net.minecraft.world.level.material.Fluid: holds only what vectoritems calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** A fluid kind (empty, water, lava) and its source state. */
public class Fluid {
    private final String name;
    private final FluidState source;

    Fluid(String name) { this.name = name; this.source = new FluidState(this, 8, true); }

    public FluidState defaultFluidState() { return source; }
    /** A flowing state of this fluid with {@code amount} 1..7 (8 = source). */
    public FluidState getFlowing(int amount) { return amount >= 8 ? source : new FluidState(this, amount, false); }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(this); }
    @Override public String toString() { return name; }
}
