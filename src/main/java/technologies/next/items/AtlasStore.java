package technologies.next.items;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Cache of {@link AtlasChunk} entries keyed by chunk coord, bucketed into 32×32-chunk regions.
 * Resident regions are bounded (least recently used evicted first, dirty ones saved before they go).
 * With a directory set, each region is also kept as one gzip file, loaded and written on a single
 * daemon IO thread.
 *
 * <p>Thread model: every public instance call is {@code synchronized}; disk IO runs on the IO thread and
 * applies results under the same lock. {@link #get} never blocks — cells of a region still loading read as
 * {@link #LOADING}.
 */
public final class AtlasStore {
    public static final int SIDE = 32;          // chunks per region edge
    /** Placeholder for cells whose region is still loading. */
    public static final AtlasChunk LOADING = new AtlasChunk(0, 0, AtlasChunk.SRC_UNGEN, 0L, null, null, null, null, null, 0L, false);

    /**
     * One shared thread runs the IO tasks of every store in submit order, so a region's load runs
     * before any write queued after it. As a daemon it does not hold the JVM open, so call drain
     * to let queued writes finish.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vector-items-atlas-io");
        t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
    });

    private static final int MAGIC = 0x56415431;   // "VAT1"
    private static final int VERSION = 1;

    private volatile Path dir;                  // null = resident-only, no disk
    private final int maxRegions;
    private final long capBytes;
    /**
     * Written only on the IO thread, by measure and write, so the unsynchronized += has a single
     * writer.
     */
    private volatile long diskBytes;
    private volatile boolean full;

    private final class Region {
        final int rx, rz;
        final AtlasChunk[] c = new AtlasChunk[SIDE * SIDE];
        boolean loaded, dirty; int rev, count;   // rev bumps on change
        Region(int rx, int rz) { this.rx = rx; this.rz = rz; }
    }

    /**
     * Access order means iteration starts at the least recently used region. Every get, including
     * the one in rev, refreshes a region.
     */
    private final java.util.LinkedHashMap<Long, Region> regions = new java.util.LinkedHashMap<>(64, 0.75f, true);
    private long total;                          // resident chunk entries

    /** @param capBytes on-disk cache cap (0 or less = unlimited); only the region files in {@code dir} count. */
    public AtlasStore(Path dir, int maxRegions, long capBytes) {
        this.dir = dir; this.maxRegions = Math.max(4, maxRegions); this.capBytes = capBytes;
        if (dir != null && capBytes > 0) IO.execute(this::measure);
    }
    public Path dir() { return dir; }
    /** Whether the disk cache has stopped growing (cap reached). */
    public boolean full() { return full; }
    /** Resident chunk entry count. */
    public synchronized long count() { return total; }

    /** Lookup; cells of a region still loading read as {@link #LOADING}, unknown cells of a loaded region as null. */
    public synchronized AtlasChunk get(int cx, int cz) {
        // This lookup is not read-only. An unknown region is created here, which queues its load
        // and may evict others.
        Region r = region(cx >> 5, cz >> 5);
        if (!r.loaded) { AtlasChunk e = r.c[AtlasPlan.indexInRegion(cx, cz)]; return e != null ? e : LOADING; }
        return r.c[AtlasPlan.indexInRegion(cx, cz)];
    }

    /** Insert an entry. Keeps an existing generated entry whose stamp is newer than the incoming one. */
    public synchronized void put(AtlasChunk e) {
        Region r = region(e.cx >> 5, e.cz >> 5);
        int i = AtlasPlan.indexInRegion(e.cx, e.cz);
        AtlasChunk old = r.c[i];
        // An ungenerated old entry is always replaced, and on equal stamps the incoming entry
        // wins. An old stamp of 100 keeps out an incoming 90.
        if (old != null && old.stamp > e.stamp && !old.ungen()) return;
        if (old == null) { r.count++; total++; }
        r.c[i] = e; r.dirty = true; r.rev++;
    }

    /** Change token for a region: its rev, plus 0x100000 once loaded; 0 when not resident. */
    public synchronized int rev(int rx, int rz) {
        Region r = regions.get(AtlasPlan.key(rx, rz));
        // The offset changes the token when the load lands. A region at rev 3 reads 3 while
        // loading and 1048580 afterwards, because load also bumps rev.
        return r == null ? 0 : r.rev + (r.loaded ? 0x100000 : 0);
    }

    private Region region(int rx, int rz) {
        long k = AtlasPlan.key(rx, rz);
        Region r = regions.get(k);
        if (r != null) return r;
        r = new Region(rx, rz);
        regions.put(k, r);
        Path d = dir;
        if (d == null) r.loaded = true;
        else { Region rr = r; IO.execute(() -> load(rr, d)); }
        evict();
        return r;
    }

    private void evict() {
        // The bound is soft. While older regions are still loading, the map can stay above
        // maxRegions.
        if (regions.size() <= maxRegions) return;
        var it = regions.entrySet().iterator();
        while (regions.size() > maxRegions && it.hasNext()) {
            Region r = it.next().getValue();
            if (!r.loaded) continue;                    // a load in flight; never strand it without a region
            if (r.dirty) save(r);                       // save before its entries vanish
            total -= r.count;
            it.remove();
        }
    }

    private Path file(Path d, int rx, int rz) { return d.resolve("r." + rx + "." + rz + ".vat"); }

    private void load(Region r, Path d) {
        List<AtlasChunk> got = new ArrayList<>();
        Path f = file(d, r.rx, r.rz);
        if (Files.isRegularFile(f)) try (InputStream raw = Files.newInputStream(f);
                DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            // A file with another header loads as empty. The region still counts as loaded, and
            // the next save replaces the file.
            if (in.readInt() == MAGIC && in.readInt() == VERSION) {
                int n = in.readInt();
                for (int i = 0; i < n; i++) got.add(AtlasChunk.read(in, 0, false));
            }
        } catch (IOException | RuntimeException ex) {
            // Log what was lost; the chunks read before the failure are still applied below.
            VectorItems.LOGGER.warn("[ATLAS] region {} unreadable after {} chunks: {}",
                    f.getFileName(), got.size(), ex.toString());
        }
        synchronized (this) {
            for (AtlasChunk e : got) {
                if ((e.cx >> 5) != r.rx || (e.cz >> 5) != r.rz) continue;   // entry of another region: skip, don't misslot
                int i = AtlasPlan.indexInRegion(e.cx, e.cz);
                AtlasChunk cur = r.c[i];
                if (cur == null) { r.c[i] = e; r.count++; if (regions.get(AtlasPlan.key(r.rx, r.rz)) == r) total++; }
                // an entry already resident wins
            }
            r.loaded = true; r.rev++;
        }
    }

    private void save(Region r) {
        Path d = dir;
        // Without a directory, or once the cap is hit, changes count as saved and live only in
        // memory.
        if (d == null || full) { r.dirty = false; return; }
        AtlasChunk[] snap = r.c.clone();
        r.dirty = false;
        int rx = r.rx, rz = r.rz;
        IO.execute(() -> write(d, rx, rz, snap));
    }

    private void write(Path d, int rx, int rz, AtlasChunk[] snap) {
        try {
            Path f = file(d, rx, rz);
            long before = Files.isRegularFile(f) ? Files.size(f) : 0;
            int n = 0; for (AtlasChunk e : snap) if (e != null) n++;
            // The data is compressed in memory first so the cap check knows the exact new size
            // before the disk is touched.
            ByteArrayOutputStream mem = new ByteArrayOutputStream(1 << 16);
            try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(mem)))) {
                o.writeInt(MAGIC); o.writeInt(VERSION); o.writeInt(n);
                for (AtlasChunk e : snap) if (e != null) e.write(o);
            }
            byte[] bytes = mem.toByteArray();
            long after = bytes.length;
            // Cache-cap guard (cap <= 0 = unlimited): refuse the growth, don't fill the disk. diskBytes is
            // set by measure() and then advanced only by this delta.
            if (capBytes > 0 && diskBytes - before + after > capBytes) {
                full = true;
                VectorItems.LOGGER.info("[ATLAS] cache cap {} MB reached at {}; further regions stay in memory",
                        capBytes >> 20, d);
                return;
            }
            Files.createDirectories(d);
            // Writing a temp file and then moving it atomically leaves the region file either
            // wholly old or wholly new.
            Path tmp = d.resolve("r." + rx + "." + rz + ".vat.tmp");
            try (OutputStream raw = Files.newOutputStream(tmp)) { raw.write(bytes); }
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            diskBytes += after - before;
        } catch (IOException | RuntimeException ex) {
            VectorItems.LOGGER.warn("[ATLAS] cannot save region r.{}.{}: {}", rx, rz, ex.toString());
        }
    }

    /** Sums the sizes of the region files in the store's folder and sets {@code full} against the cap. */
    private void measure() {
        Path d = dir;
        if (d == null || !Files.isDirectory(d)) return;
        long sum = 0;
        try (var s = Files.list(d)) {
            for (Path p : (Iterable<Path>) s::iterator)
                if (p.getFileName().toString().endsWith(".vat")) sum += Files.size(p);
        } catch (IOException ignored) { }
        diskBytes = sum;
        full = capBytes > 0 && sum >= capBytes;
    }

    /** Save dirty loaded regions. */
    public synchronized void flush() {
        // Unloaded regions are skipped, because their snapshot would overwrite the file before its
        // entries were merged in.
        for (Region r : regions.values()) if (r.loaded && r.dirty) save(r);
    }

    /** Point the store at a new directory; resident regions are marked dirty and reloaded from it. */
    public synchronized void rebase(Path newDir) {
        dir = newDir;
        if (newDir != null && capBytes > 0) IO.execute(this::measure);
        // Marking regions dirty gets the resident entries written to the new directory. Setting
        // loaded false keeps a reloading region from eviction and shows its empty cells as
        // LOADING.
        for (Region r : regions.values()) { r.dirty = true; if (newDir != null) { r.loaded = false; Region rr = r; IO.execute(() -> load(rr, newDir)); } }
    }

    /** Wait up to {@code millis} for the IO tasks queued so far to finish. */
    public static void drain(long millis) {
        // An empty task on the single IO thread finishes only after everything queued before it. A
        // timeout or interrupt just returns.
        try { java.util.concurrent.CompletableFuture.runAsync(() -> { }, IO).get(millis, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (Exception ignored) { }
    }
}
