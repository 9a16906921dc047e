// Stand-in for net.minecraft.core.Direction: holds only what vectoritems calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, -1), UP(0, 1, 0, Axis.Y, -1),
    NORTH(0, 0, -1, Axis.Z, 2), SOUTH(0, 0, 1, Axis.Z, 0),
    WEST(-1, 0, 0, Axis.X, 1), EAST(1, 0, 0, Axis.X, 3);

    private final int dx, dy, dz, horizontal;
    private final Axis axis;

    Direction(int dx, int dy, int dz, Axis axis, int horizontal) {
        this.dx = dx; this.dy = dy; this.dz = dz; this.axis = axis; this.horizontal = horizontal;
    }

    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }
    public Vec3i getNormal() { return new Vec3i(dx, dy, dz); }
    public Axis getAxis() { return axis; }
    public int get3DDataValue() { return ordinal(); }
    /**
     * Negative values wrap with floorMod here, so -1 gives EAST, unlike the game, which takes the
     * absolute value of the remainder, so -1 gives UP.
     */
    public static Direction from3DDataValue(int v) { return values()[Math.floorMod(v, 6)]; }
    public static Direction from2DDataValue(int v) {
        // Negative values wrap here as well, so -1 gives 3 and thus EAST, where the game's
        // absolute remainder gives 1 and thus WEST.
        int h = Math.floorMod(v, 4);
        for (Direction d : values()) if (d.horizontal == h) return d;
        throw new IllegalStateException();
    }

    /** Yaw of a horizontal direction: south 0, west 90, north 180, east 270. */
    public float toYRot() { return (horizontal & 3) * 90f; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }
    /** Next horizontal direction turning right seen from above. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    public static Direction getNearest(double x, double y, double z) {
        // For (0, 0, 0) every dot is 0, so DOWN, checked first, wins here; the game starts from a
        // small positive threshold, so a zero vector gives NORTH.
        Direction best = NORTH; double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }
    /** Horizontal direction a yaw looks toward. */
    public static Direction fromYRot(double yaw) { return from2DDataValue((int) Math.floor(yaw / 90.0 + 0.5) & 3); }

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public String getName() { return getSerializedName(); }

    public enum Axis implements StringRepresentable {
        X, Y, Z;
        public boolean isHorizontal() { return this != Y; }
        public boolean isVertical() { return this == Y; }
        @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)), VERTICAL(List.of(UP, DOWN));
        private final List<Direction> faces;
        Plane(List<Direction> faces) { this.faces = faces; }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
        public java.util.stream.Stream<Direction> stream() { return faces.stream(); }
    }
}
