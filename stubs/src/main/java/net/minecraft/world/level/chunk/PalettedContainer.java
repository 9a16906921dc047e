// Stand-in for net.minecraft.world.level.chunk.PalettedContainer: holds only what vectoritems calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.IdMap;

/** A 16×16×16 (or 4×4×4) cube of values kept as a palette plus one palette index per cell. */
public class PalettedContainer<T> {
    private final Strategy strategy;
    private final List<T> palette = new ArrayList<>();
    private final Map<T, Integer> paletteIndex = new HashMap<>();
    private final short[] cells;

    public PalettedContainer(Strategy strategy, T fill) {
        this.strategy = strategy;
        this.cells = new short[strategy.size * strategy.size * strategy.size];
        indexOf(fill);
    }

    private int index(int x, int y, int z) { return (y * strategy.size + z) * strategy.size + x; }
    private synchronized int indexOf(T v) {
        Integer i = paletteIndex.get(v);
        if (i != null) return i;
        palette.add(v);
        paletteIndex.put(v, palette.size() - 1);
        return palette.size() - 1;
    }

    public synchronized T get(int x, int y, int z) { return palette.get(cells[index(x, y, z)]); }
    /**
     * Concurrent callers wait on the lock, unlike Minecraft, which treats access from several
     * threads at once as an error.
     */
    public synchronized T getAndSet(int x, int y, int z, T v) {
        int i = index(x, y, z);
        T old = palette.get(cells[i]);
        cells[i] = (short) indexOf(v);
        return old;
    }
    public void set(int x, int y, int z, T v) { getAndSet(x, y, z, v); }

    /** Whether any palette entry matches; may answer true for an entry no cell uses any more. */
    public synchronized boolean maybeHas(Predicate<T> p) {
        for (T v : palette) if (p.test(v)) return true;
        return false;
    }
    public synchronized PalettedContainer<T> copy() {
        PalettedContainer<T> c = new PalettedContainer<>(strategy, palette.get(0));
        for (int i = 1; i < palette.size(); i++) c.indexOf(palette.get(i));
        System.arraycopy(cells, 0, c.cells, 0, cells.length);
        return c;
    }

    /** The saved form: {@code {palette: [entry…], data: [index per cell…]}}. */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> ids, Codec<T> entryCodec, Strategy strategy, T fill) {
        return new Codec<>() {
            @Override public <D> DataResult<PalettedContainer<T>> parse(DynamicOps<D> ops, D input) {
                DataResult<List<D>> pal = ops.get(input, "palette").flatMap(ops::getList);
                if (pal.result().isEmpty()) return DataResult.error("Missing palette");
                List<T> entries = new ArrayList<>();
                for (D e : pal.result().get()) {
                    DataResult<T> v = entryCodec.parse(ops, e);
                    if (v.result().isEmpty()) return DataResult.error(v.error().orElse("Bad palette entry"));
                    entries.add(v.result().get());
                }
                if (entries.isEmpty()) return DataResult.error("Empty palette");
                PalettedContainer<T> c = new PalettedContainer<>(strategy, entries.get(0));
                if (entries.size() == 1) return DataResult.success(c);
                DataResult<List<D>> data = ops.get(input, "data").flatMap(ops::getList);
                if (data.result().isEmpty() || data.result().get().size() != c.cells.length) return DataResult.error("Bad data length");
                List<D> d = data.result().get();
                for (int i = 0; i < c.cells.length; i++) {
                    var n = ops.getNumberValue(d.get(i)).result();
                    if (n.isEmpty() || n.get().intValue() < 0 || n.get().intValue() >= entries.size()) return DataResult.error("Bad palette index");
                    c.cells[i] = (short) c.indexOf(entries.get(n.get().intValue()));
                }
                return DataResult.success(c);
            }
            @Override public <D> DataResult<D> encodeStart(DynamicOps<D> ops, PalettedContainer<T> c) {
                synchronized (c) {
                    List<D> pal = new ArrayList<>();
                    // Writes every palette entry, even ones no cell uses any more, where Minecraft
                    // writes only the values in use.
                    for (T v : c.palette) {
                        DataResult<D> e = entryCodec.encodeStart(ops, v);
                        if (e.result().isEmpty()) return DataResult.error(e.error().orElse("Bad palette entry"));
                        pal.add(e.result().get());
                    }
                    Map<String, D> m = new java.util.LinkedHashMap<>();
                    m.put("palette", ops.createList(pal));
                    if (c.palette.size() > 1) {
                        List<D> data = new ArrayList<>(c.cells.length);
                        // One int per cell, unlike Minecraft, which packs the indices into a long
                        // array a few bits each.
                        for (short s : c.cells) data.add(ops.createInt(s));
                        m.put("data", ops.createList(data));
                    }
                    return DataResult.success(ops.createMap(m));
                }
            }
        };
    }

    public static final class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(16);
        public static final Strategy SECTION_BIOMES = new Strategy(4);
        final int size;
        private Strategy(int size) { this.size = size; }
    }
}
