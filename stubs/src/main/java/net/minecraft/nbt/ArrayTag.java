// Stand-in for net.minecraft.nbt's byte, int and long array tags: holds only what vectoritems calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** One primitive array (byte[], int[] or long[]) and its tag id. */
public final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    private ArrayTag(byte id, Object array) { this.id = id; this.array = array; }

    public static ArrayTag ofBytes(byte[] a) { return new ArrayTag(TAG_BYTE_ARRAY, a.clone()); }
    public static ArrayTag ofInts(int[] a) { return new ArrayTag(TAG_INT_ARRAY, a.clone()); }
    public static ArrayTag ofLongs(long[] a) { return new ArrayTag(TAG_LONG_ARRAY, a.clone()); }

    public byte[] bytes() { return id == TAG_BYTE_ARRAY ? ((byte[]) array).clone() : new byte[0]; }
    public int[] ints() { return id == TAG_INT_ARRAY ? ((int[]) array).clone() : new int[0]; }
    public long[] longs() { return id == TAG_LONG_ARRAY ? ((long[]) array).clone() : new long[0]; }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    @Override public boolean equals(Object o) {
        return o instanceof ArrayTag a && a.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{a.array});
    }
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[]{array}) * 31 + id; }
    @Override public String toString() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> Arrays.toString((byte[]) array);
            case TAG_INT_ARRAY -> Arrays.toString((int[]) array);
            default -> Arrays.toString((long[]) array);
        };
    }
}
