package technologies.next.items;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A compact snapshot of a block volume (palette indices) plus annotation cards, packed into a
 * DEFLATE-compressed byte blob.
 *
 * <p>Unpacking validates only internal consistency (sizes, palette indices); unknown state ids read as AIR.
 */
public final class SceneBlob {

    public static final int VERSION = 1;
    /** Annotation card kind: sign text. */
    public static final byte C_SIGN = 1;

    /** A decoded annotation card: a local position, kind and text. */
    public record Card(int x, int y, int z, byte kind, String text) {}

    public final int sx, sy, sz;
    public final int x0, ymin, z0;
    /** {@link BlockState}s by palette index. */
    public final BlockState[] palette;
    /** Cell = palette index, x-major: {@code cells[(y*sz + z)*sx + x]}. */
    public final short[] cells;
    public final int live, disk, ungen, err, containers;
    public final List<Card> cards;

    public SceneBlob(int sx, int sy, int sz, int x0, int ymin, int z0,
                     BlockState[] palette, short[] cells, int live, int disk, int ungen, int err,
                     int containers, List<Card> cards) {
        this.sx = sx; this.sy = sy; this.sz = sz;
        this.x0 = x0; this.ymin = ymin; this.z0 = z0;
        this.palette = palette; this.cells = cells;
        this.live = live; this.disk = disk; this.ungen = ungen; this.err = err; this.containers = containers;
        this.cards = cards;
    }

    /** x-major index into {@link #cells}. */
    public int idx(int x, int y, int z) {
        // With sx 4 and sz 3, cell (1, 2, 0) is at (2*3 + 0)*4 + 1 = 25.
        return (y * sz + z) * sx + x;
    }

    /** The state at LOCAL (0-based) coords; out-of-range reads as AIR. */
    public BlockState get(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return Blocks.AIR.defaultBlockState();
        // Cells are stored as signed shorts. The mask reads indices above 32767 as positive
        // values.
        return palette[cells[idx(x, y, z)] & 0xFFFF];
    }

    // ---------------------------------------------------------------- wire format

    /** Packs into a byte blob: int palette state ids and u16 cells under fast DEFLATE. */
    public byte[] pack() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(cells.length / 4 + 256);
        Deflater def = new Deflater(Deflater.BEST_SPEED);
        // Closing the stream finishes the DEFLATE output before toByteArray reads it. A Deflater
        // passed in by the caller is not ended on close, so end() frees its native memory here.
        try (DataOutputStream o = new DataOutputStream(new DeflaterOutputStream(bos, def))) {
            o.writeByte(VERSION);
            // writeShort keeps only the low 16 bits. unpack rejects sizes above 64 x 192 x 64.
            o.writeShort(sx); o.writeShort(sy); o.writeShort(sz);
            o.writeInt(x0); o.writeInt(ymin); o.writeInt(z0);
            o.writeInt(live); o.writeInt(disk); o.writeInt(ungen); o.writeInt(err); o.writeInt(containers);
            o.writeShort(palette.length);
            for (BlockState s : palette) o.writeInt(Block.getId(s));
            for (short c : cells) o.writeShort(c);
            o.writeShort(cards.size());
            for (Card c : cards) {
                o.writeShort(c.x); o.writeShort(c.y); o.writeShort(c.z); o.writeByte(c.kind);
                // Text is cut to 48 chars, well inside writeUTF's 65535-byte limit.
                o.writeUTF(c.text.length() > 48 ? c.text.substring(0, 48) : c.text);
            }
        } finally {
            def.end();
        }
        return bos.toByteArray();
    }

    public static SceneBlob unpack(byte[] raw) throws IOException {
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(raw)))) {
            int v = in.readByte();
            if (v != VERSION) throw new IOException("scene blob version " + v);
            final int sx, sy, sz, x0, ymin, z0, live, disk, ungen, err, containers;
            sx = in.readUnsignedShort(); sy = in.readUnsignedShort(); sz = in.readUnsignedShort();
            // These bounds cap the cell array at 64*192*64 = 786432 entries before it is
            // allocated.
            if (sx < 1 || sz < 1 || sy < 1 || sx > 64 || sz > 64 || sy > 192)
                throw new IOException("scene blob size " + sx + "x" + sy + "x" + sz);
            x0 = in.readInt(); ymin = in.readInt(); z0 = in.readInt();
            live = in.readInt(); disk = in.readInt(); ungen = in.readInt(); err = in.readInt();
            containers = in.readInt();
            int np = in.readUnsignedShort();
            // At least one slot always exists, even for an empty palette. Slot 0 starts as AIR and
            // is overwritten when np > 0.
            BlockState[] pal = new BlockState[Math.max(1, np)];
            pal[0] = Blocks.AIR.defaultBlockState();
            for (int i = 0; i < np; i++) {
                BlockState s = Block.stateById(in.readInt());
                // A corrupt state id decodes to null: map it to AIR, keeping the dense palette slot.
                pal[i] = (s == null) ? Blocks.AIR.defaultBlockState() : s;
            }
            short[] cells = new short[sx * sy * sz];
            for (int i = 0; i < cells.length; i++) {
                short c = in.readShort();
                // Checked against pal.length, so with np 0 every cell becomes slot 0, which is
                // AIR.
                cells[i] = ((c & 0xFFFF) < pal.length) ? c : 0; // out-of-palette indices map to slot 0
            }
            int nc = in.readUnsignedShort();
            List<Card> cards = new ArrayList<>(nc);
            for (int i = 0; i < nc; i++) {
                // Java evaluates arguments left to right, so the fields are read in the order pack
                // wrote them.
                cards.add(new Card(in.readShort(), in.readShort(), in.readShort(), in.readByte(), in.readUTF()));
            }
            return new SceneBlob(sx, sy, sz, x0, ymin, z0, pal, cells, live, disk, ungen, err, containers, cards);
        }
    }
}
