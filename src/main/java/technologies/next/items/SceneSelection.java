package technologies.next.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * A 3D selection region anchored to a world mark, in world coordinates
 * (x0..x1, ymin..ymax, z0..z1, all inclusive), with a scale index into {@link #SCALES}.
 */
public record SceneSelection(String mark, ResourceLocation dim,
                             int x0, int z0, int x1, int z1, int ymin, int ymax, int scaleIdx) {

    /** Max horizontal span (blocks) per axis. */
    public static final int MAX_SPAN = 64;
    /** Max vertical span (blocks). */
    public static final int MAX_H = 192;
    /** Scale ladder, selected by scaleIdx. */
    public static final int[] SCALES = {1, 4, 8, 16};

    /** Canonical constructor — orders the corners and clamps the region size and scale index. */
    public SceneSelection {
        int ax = Math.min(x0, x1), bx = Math.max(x0, x1);
        int az = Math.min(z0, z1), bz = Math.max(z0, z1);
        // Keeps the lower corner and trims the upper one, so each horizontal span is at most
        // MAX_SPAN. For example, x0=10 and x1=100 become 10..73.
        bx = Math.min(bx, ax + MAX_SPAN - 1);
        bz = Math.min(bz, az + MAX_SPAN - 1);
        int lo = Math.min(ymin, ymax), hi = Math.max(ymin, ymax);
        // Height is trimmed the same way from the bottom up. For example, -64..300 becomes
        // -64..127.
        hi = Math.min(hi, lo + MAX_H - 1);
        x0 = ax; x1 = bx; z0 = az; z1 = bz; ymin = lo; ymax = hi;
        // Clamps the index into 0..3 so scale() never indexes past SCALES. For example, 9 becomes
        // 3 and -2 becomes 0.
        scaleIdx = Math.max(0, Math.min(SCALES.length - 1, scaleIdx));
        // A null mark becomes "" so that hash(), toNbt() and write() can use it without a null
        // check.
        mark = mark == null ? "" : mark;
    }

    public int sx() { return x1 - x0 + 1; }
    public int sz() { return z1 - z0 + 1; }
    public int sy() { return ymax - ymin + 1; }
    public int scale() { return SCALES[scaleIdx]; }

    public SceneSelection withY(int lo, int hi) {
        return new SceneSelection(mark, dim, x0, z0, x1, z1, lo, hi, scaleIdx);
    }

    public SceneSelection withScale(int idx) {
        return new SceneSelection(mark, dim, x0, z0, x1, z1, ymin, ymax, idx);
    }

    /** Stable content hash over mark, dimension, region and slab (the scale is not included). */
    public long hash() {
        long h = 1125899906842597L;
        h = h * 31 + mark.hashCode();
        h = h * 31 + dim.hashCode();
        h = h * 31 + x0; h = h * 31 + z0; h = h * 31 + x1; h = h * 31 + z1;
        h = h * 31 + ymin; h = h * 31 + ymax;
        return h;
    }

    public CompoundTag toNbt() {
        CompoundTag n = new CompoundTag();
        n.putString("Mark", mark);
        n.putString("Dim", dim.toString());
        n.putInt("X0", x0); n.putInt("Z0", z0); n.putInt("X1", x1); n.putInt("Z1", z1);
        n.putInt("Y0", ymin); n.putInt("Y1", ymax);
        n.putInt("S", scaleIdx);
        return n;
    }

    public static SceneSelection fromNbt(CompoundTag n) {
        ResourceLocation d = ResourceLocation.tryParse(n.getString("Dim"));
        // An unparseable dimension yields null rather than a selection, so callers must handle
        // null.
        if (d == null) return null;
        return new SceneSelection(n.getString("Mark"), d,
                n.getInt("X0"), n.getInt("Z0"), n.getInt("X1"), n.getInt("Z1"),
                n.getInt("Y0"), n.getInt("Y1"), n.getInt("S"));
    }

    public void write(FriendlyByteBuf b) {
        // The mark is capped at 64 characters on the wire, and read() must use the same limit. The
        // field order here must match read() exactly.
        b.writeUtf(mark, 64);
        b.writeResourceLocation(dim);
        b.writeVarInt(x0); b.writeVarInt(z0); b.writeVarInt(x1); b.writeVarInt(z1);
        b.writeVarInt(ymin); b.writeVarInt(ymax); b.writeVarInt(scaleIdx);
    }

    public static SceneSelection read(FriendlyByteBuf b) {
        // Reads fields in write() order. The constructor re-orders and re-clamps whatever arrives.
        return new SceneSelection(b.readUtf(64), b.readResourceLocation(),
                b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                b.readVarInt(), b.readVarInt(), b.readVarInt());
    }
}
