// Stand-in for net.minecraft.world.level.block.Mirror: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The turn that maps a facing onto its mirror image. */
    public Rotation getRotation(Direction d) {
        if (this == NONE) return Rotation.NONE;
        Direction.Axis flipped = this == LEFT_RIGHT ? Direction.Axis.Z : Direction.Axis.X;
        return d.getAxis() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
    public Direction mirror(Direction d) { return getRotation(d).rotate(d); }
}
