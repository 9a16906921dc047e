package technologies.next.items;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One chunk's column tiles: two height layers ({@code y0}/{@code k0} and
 * {@code y1}/{@code k1}) plus a depth byte per column, 256 columns each.
 *
 * On the wire the heights are delta-encoded against the previous column:
 * all 256 y0 deltas, then k0, then the y1 deltas, then k1, then dep.
 * An ungenerated record carries the header only.
 */
public final class AtlasChunk {

    /**
     * Sources the reader accepts with tiles are LIVE and DISK; anything but those and UNGEN is
     * rejected on read.
     */
    public static final byte SRC_LIVE = 1;
    public static final byte SRC_DISK = 2;
    /** The chunk was never generated: the record carries no tiles at all. */
    public static final byte SRC_UNGEN = 3;
    public static final short NO_Y = Short.MIN_VALUE;

    public final int cx, cz;
    public final byte src;
    public final long stamp;
    public final short[] y0;
    public final byte[] k0;
    public final short[] y1;
    public final byte[] k1;
    public final byte[] dep;
    /** Bookkeeping, never on the wire: when this copy arrived and whether
     *  it came from a server. */
    public final long got;
    public final boolean session;

    public AtlasChunk(int cx, int cz, byte src, long stamp,
                      short[] y0, byte[] k0, short[] y1, byte[] k1, byte[] dep,
                      long got, boolean session) {
        this.cx = cx; this.cz = cz; this.src = src; this.stamp = stamp;
        this.y0 = y0; this.k0 = k0; this.y1 = y1; this.k1 = k1; this.dep = dep;
        this.got = got; this.session = session;
    }

    /** A record for a chunk that was never generated. */
    public static AtlasChunk ungenerated(int cx, int cz, long now) {
        return new AtlasChunk(cx, cz, SRC_UNGEN, now, null, null, null, null, null, now, false);
    }

    /** True when this record carries no tiles. */
    public boolean ungen() {
        // This also checks y0, so write() skips the tile arrays whenever they are absent, whatever
        // src says.
        return src == SRC_UNGEN || y0 == null;
    }

    /** The same tiles with a new arrival time and origin flag. */
    public AtlasChunk received(long when, boolean fromServer) {
        return new AtlasChunk(cx, cz, src, stamp, y0, k0, y1, k1, dep, when, fromServer);
    }

    /** Column index within the 16x16 chunk grid. */
    public static int col(int x, int z) {
        // This is z-major with x in the low four bits. The masks floor-mod negative coordinates,
        // so x=17, z=-1 gives 15*16+1 = 241.
        return ((z & 15) << 4) | (x & 15);
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(cx);
        out.writeInt(cz);
        out.writeByte(src);
        out.writeLong(stamp);
        if (ungen()) return;
        short prev = 0;
        // The delta is cast to short and may wrap. read() adds with the same wrap, so any pair of
        // heights round-trips: from -32768 to 100 the wire holds -32668, and -32768 + -32668 wraps
        // back to 100.
        for (int i = 0; i < 256; i++) { out.writeShort((short) (y0[i] - prev)); prev = y0[i]; }
        // Each array is written whole while read() takes exactly 256 bytes, so any other length
        // shifts every later field.
        out.write(k0);
        prev = 0;
        for (int i = 0; i < 256; i++) { out.writeShort((short) (y1[i] - prev)); prev = y1[i]; }
        out.write(k1);
        out.write(dep);
    }

    public static AtlasChunk read(DataInput in, long got, boolean session) throws IOException {
        int cx = in.readInt();
        int cz = in.readInt();
        byte src = in.readByte();
        long stamp = in.readLong();
        // got and session are not on the wire; the caller supplies them.
        if (src == SRC_UNGEN) return new AtlasChunk(cx, cz, src, stamp,
                null, null, null, null, null, got, session);
        // Any other source has no known layout, so it is rejected before any tile bytes are
        // consumed.
        if (src != SRC_LIVE && src != SRC_DISK)
            throw new IOException("atlas: unknown source " + src);
        short[] y0 = new short[256];
        byte[] k0 = new byte[256];
        short[] y1 = new short[256];
        byte[] k1 = new byte[256];
        byte[] dep = new byte[256];
        short prev = 0;
        // The compound add narrows to short, matching the writer's wrap. Fields must be read in
        // exactly the order write() emits them.
        for (int i = 0; i < 256; i++) { prev += in.readShort(); y0[i] = prev; }
        in.readFully(k0);
        prev = 0;
        for (int i = 0; i < 256; i++) { prev += in.readShort(); y1[i] = prev; }
        in.readFully(k1);
        in.readFully(dep);
        return new AtlasChunk(cx, cz, src, stamp, y0, k0, y1, k1, dep, got, session);
    }
}
