// Stand-in for net.minecraft.world.level.material.FluidState: holds only what vectoritems calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean source;

    FluidState(Fluid fluid, int amount, boolean source) { this.fluid = fluid; this.amount = amount; this.source = source; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty() && source; }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    public boolean is(Fluid f) { return fluid == f; }

    /** Direction the fluid runs: toward horizontal neighbours of the same fluid holding less. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Vec3.ZERO;
        double x = 0, z = 0;
        // Simpler than the game: every neighbour with no fluid, solid blocks included, adds the
        // full amount gap; the game works from fluid heights and skips neighbours that block flow.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            FluidState n = level.getFluidState(pos.relative(d));
            if (!n.isEmpty() && n.fluid != fluid) continue;
            int diff = getAmount() - n.getAmount();
            x += d.getStepX() * diff; z += d.getStepZ() * diff;
        }
        return new Vec3(x, 0, z).normalize();
    }
    @Override public String toString() { return fluid + (isEmpty() ? "" : source ? "[source]" : "[" + amount + "]"); }
}
