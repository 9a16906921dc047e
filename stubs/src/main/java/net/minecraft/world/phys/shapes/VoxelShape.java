// Stand-in for net.minecraft.world.phys.shapes.VoxelShape: holds only what vectoritems calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block-local shape as a plain list of boxes (0..1 = one block). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    /**
     * Minecraft's optimize merges adjacent boxes into a new shape; this stub keeps the box list as
     * it is.
     */
    public VoxelShape optimize() { return this; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x0 = 1e9, y0 = 1e9, z0 = 1e9, x1 = -1e9, y1 = -1e9, z1 = -1e9;
        for (AABB b : boxes) {
            x0 = Math.min(x0, b.minX); y0 = Math.min(y0, b.minY); z0 = Math.min(z0, b.minZ);
            x1 = Math.max(x1, b.maxX); y1 = Math.max(y1, b.maxY); z1 = Math.max(z1, b.maxZ);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }
    /**
     * On an empty shape this throws through bounds(), whereas Minecraft's VoxelShape.min and max
     * return positive and negative infinity.
     */
    public double min(Direction.Axis a) { AABB b = bounds(); return a == Direction.Axis.X ? b.minX : a == Direction.Axis.Y ? b.minY : b.minZ; }
    public double max(Direction.Axis a) { AABB b = bounds(); return a == Direction.Axis.X ? b.maxX : a == Direction.Axis.Y ? b.maxY : b.maxZ; }

    public void forAllBoxes(Shapes.DoubleLineConsumer c) {
        for (AABB b : boxes) c.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** First box face the segment hits, in world space with the shape placed at {@code pos}. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null; double bestD = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB w = b.move(pos);
            var hit = w.clip(from, to);
            if (hit.isEmpty()) continue;
            Vec3 h = hit.get();
            double d = h.distanceToSqr(from);
            if (d < bestD) { bestD = d; best = new BlockHitResult(h, face(w, h, to.subtract(from)), pos, w.contains(from)); }
        }
        return best;
    }
    private static Direction face(AABB b, Vec3 h, Vec3 dir) {
        double e = 1.0E-7;
        if (Math.abs(h.x - b.minX) < e && dir.x > 0) return Direction.WEST;
        if (Math.abs(h.x - b.maxX) < e && dir.x < 0) return Direction.EAST;
        if (Math.abs(h.y - b.minY) < e && dir.y > 0) return Direction.DOWN;
        if (Math.abs(h.y - b.maxY) < e && dir.y < 0) return Direction.UP;
        if (Math.abs(h.z - b.minZ) < e && dir.z > 0) return Direction.NORTH;
        if (Math.abs(h.z - b.maxZ) < e && dir.z < 0) return Direction.SOUTH;
        return Direction.getNearest(-dir.x, -dir.y, -dir.z);
    }
}
