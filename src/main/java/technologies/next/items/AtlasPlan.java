package technologies.next.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The atlas sync strategy as pure selection — which chunks to ask for and
 * how to serve a request queue under per-tick budgets — kept free of
 * server state so it can be tested in a plain JVM.
 */
public final class AtlasPlan {
    private AtlasPlan() {}

    public static final long NONE = Long.MIN_VALUE;

    // ---- the ledger -------------------------------------------------

    public static final int UNKNOWN     = 0;
    /**
     * need() requests only UNKNOWN, UNGEN_DUE and STALE, in that priority. No other state is ever
     * asked for.
     */
    public static final int UNGEN_DUE   = 1;
    public static final int STALE       = 2;
    public static final int FRESH       = 3;
    public static final int LIVE        = 4;
    public static final int UNGEN_FRESH = 5;
    public static final int PENDING     = 6;

    /** Per request: one region is {@code 32*32 = 1024} chunks. */
    public static final int MAX_REQUEST = 1024;

    public static long key(int cx, int cz) {
        // cz is masked so its sign extension cannot overwrite cx in the high word. key(-1, 2) is
        // 0xFFFFFFFF00000002, and kx/kz recover -1 and 2.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    public static int kx(long k) { return (int) (k >> 32); }

    public static int kz(long k) { return (int) k; }

    /** Floor-divide by 16 — block position to chunk coordinate. */
    public static int chunkOf(int block) { return block >> 4; }

    /** 32x32-chunk region index along one axis. */
    public static int regionOf(int chunk) { return chunk >> 5; }

    /** Row-major index of a chunk inside its region. */
    public static int indexInRegion(int cx, int cz) {
        // The masks floor-mod negatives, so cx=-1, cz=0 gives 31. The result is always within
        // 0..1023.
        return ((cz & 31) << 5) | (cx & 31);
    }

    // ---- the window -------------------------------------------------

    /** A player's window: {@code r} blocks around {@code (bx,bz)}, either
     *  square or a circle that clips the corners. */
    public record Window(int bx, int bz, int r, boolean square) {
        /**
         * Bounds are inclusive chunk indices: bx=100, r=40 spans blocks 60..140, which is chunks
         * 3..8.
         */
        public int cx0() { return chunkOf(bx - r); }
        public int cx1() { return chunkOf(bx + r); }
        public int cz0() { return chunkOf(bz - r); }
        public int cz1() { return chunkOf(bz + r); }

        public int ccx() { return chunkOf(bx); }
        public int ccz() { return chunkOf(bz); }

        /** Inside the bounds and, for a circle, the chunk's nearest point
         *  to the centre lies within {@code r}. */
        public boolean covers(int cx, int cz) {
            if (cx < cx0() || cx > cx1() || cz < cz0() || cz > cz1()) return false;
            if (square) return true;
            // This clamps the centre into the chunk's block span. Chunk 3 spans 48..63, so for
            // bx=100 the nearest x is 63 and nx is -37. Long math keeps the squares from
            // overflowing.
            long nx = Math.max((long) cx << 4, Math.min(bx, ((long) cx << 4) + 15)) - bx;
            long nz = Math.max((long) cz << 4, Math.min(bz, ((long) cz << 4) + 15)) - bz;
            return nx * nx + nz * nz <= (long) r * r;
        }

        public int chunks() {
            // This uses the same covers test as spiral, so it equals spiral(w).length.
            int n = 0;
            for (int cz = cz0(); cz <= cz1(); cz++)
                for (int cx = cx0(); cx <= cx1(); cx++)
                    if (covers(cx, cz)) n++;
            return n;
        }

        /** Chebyshev ring distance from the centre chunk. */
        public int ring(int cx, int cz) {
            return Math.max(Math.abs(cx - ccx()), Math.abs(cz - ccz()));
        }
    }

    public interface Ledger { int state(int cx, int cz); }

    /** The window's chunks in centre-out ring order. */
    public static long[] spiral(Window w) {
        int ccx = w.ccx(), ccz = w.ccz();
        int maxD = Math.max(Math.max(ccx - w.cx0(), w.cx1() - ccx),
                            Math.max(ccz - w.cz0(), w.cz1() - ccz));
        long[] out = new long[16];
        int n = 0;
        for (int d = 0; d <= maxD; d++) {
            if (d == 0) {
                if (w.covers(ccx, ccz)) out[n++] = key(ccx, ccz);
                continue;
            }
            // Ring d holds exactly 8*d cells, so growing to n+8*d makes room before the ring's
            // writes.
            int need = n + 8 * d;
            if (need > out.length) out = Arrays.copyOf(out, Math.max(need, out.length * 2));
            // The ring is walked top edge left to right, right edge down, bottom edge right to
            // left, then left edge up, so each ring cell is visited once.
            for (int x = ccx - d; x <= ccx + d; x++)
                if (w.covers(x, ccz - d)) out[n++] = key(x, ccz - d);
            for (int z = ccz - d + 1; z <= ccz + d; z++)
                if (w.covers(ccx + d, z)) out[n++] = key(ccx + d, z);
            for (int x = ccx + d - 1; x >= ccx - d; x--)
                if (w.covers(x, ccz + d)) out[n++] = key(x, ccz + d);
            for (int z = ccz + d - 1; z >= ccz - d + 1; z--)
                if (w.covers(ccx - d, z)) out[n++] = key(ccx - d, z);
        }
        return Arrays.copyOf(out, n);
    }

    /** Chunks to ask for, de-duplicated across all windows and walked ring
     *  by ring over every window at once: UNKNOWN chunks first, then
     *  UNGEN_DUE, then STALE, at most {@code max} in total. */
    public static long[] need(List<Window> windows, Ledger ledger, int max) {
        List<long[]> spirals = new ArrayList<>(windows.size());
        List<Window> owners = new ArrayList<>(windows.size());
        int maxRing = 0;
        for (Window w : windows) {
            long[] s = spiral(w);
            spirals.add(s);
            owners.add(w);
            // Spirals emit rings in increasing order, so the last entry lies on the window's
            // outermost ring.
            if (s.length > 0)
                maxRing = Math.max(maxRing, w.ring(kx(s[s.length - 1]), kz(s[s.length - 1])));
        }

        java.util.Set<Long> seen = new java.util.HashSet<>();
        // max must not be negative. The buffer starts at up to 64 and doubles, never past max.
        long[] first = new long[Math.min(max, 64)];
        int nf = 0;
        java.util.List<Long> due = new java.util.ArrayList<>();
        java.util.List<Long> stale = new java.util.ArrayList<>();
        // There is one cursor per spiral. Each ring is drained across all windows before the next,
        // so every player's near chunks precede anyone's far ones.
        int[] cur = new int[spirals.size()];
        for (int ring = 0; ring <= maxRing; ring++) {
            for (int i = 0; i < spirals.size(); i++) {
                long[] s = spirals.get(i);
                Window w = owners.get(i);
                while (cur[i] < s.length) {
                    long k = s[cur[i]];
                    int cx = kx(k), cz = kz(k);
                    if (w.ring(cx, cz) > ring) break;        // the rest is later rings
                    cur[i]++;
                    // A chunk shared by several windows is judged once, where it is first reached.
                    if (!seen.add(k)) continue;
                    int st = ledger.state(cx, cz);
                    if (st == UNKNOWN) {
                        // Once max UNKNOWN chunks are held, nothing else can fit either, but the
                        // walk still finishes.
                        if (nf >= max) continue;
                        if (nf == first.length)
                            first = Arrays.copyOf(first, Math.min(max, first.length * 2));
                        first[nf++] = k;
                    } else if (st == UNGEN_DUE) due.add(k);
                    else if (st == STALE) stale.add(k);
                }
            }
        }
        int n = nf;
        // The output is UNKNOWN, then UNGEN_DUE, then STALE, each in ring order, truncated to max.
        long[] out = Arrays.copyOf(first, Math.min(max, nf + due.size() + stale.size()));
        for (long k : due) { if (n >= out.length) break; out[n++] = k; }
        for (long k : stale) { if (n >= out.length) break; out[n++] = k; }
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    // ---- the ask queue ----------------------------------------------

    public static final int LIVE_PER_TICK = 4;
    public static final int DISK_PER_TICK = 4;
    /** Most disk reads open at once. */
    public static final int DISK_INFLIGHT = 24;
    /** Stored tiles sent per serve pass. */
    public static final int STORED_PER_TICK = 48;
    /** How many unserved entries one pass may look past the head. */
    public static final int LOOKAHEAD = 96;
    /** Ticks before a sent chunk may be sent again. */
    public static final int RESEND_TICKS = 100;

    /** Per-tick allowance of live samples and disk reads. */
    public static final class Budget {
        public int live;
        public int disk;

        public Budget(int live, int disk) {
            this.live = live;
            this.disk = disk;
        }

        public static Budget perTick() {
            return new Budget(LIVE_PER_TICK, DISK_PER_TICK);
        }
    }

    /** What {@link #serve} asks the host to do with one chunk. */
    public interface Resolver {
        boolean defer(long key);

        boolean hasFresh(long key);

        void sendStored(long key);

        boolean isLoaded(long key);

        void sampleLive(long key);

        void startDisk(long key);

        int diskInflight();

        boolean diskBusy(long key);

        boolean bytesLeft();
    }

    /** One client's ask queue, held by the caller. */
    public static final class Queue {
        private long[] want = {};
        private int head;
        private final Set<Long> waiting = new HashSet<>();
        private final Map<Long, Long> sent = new HashMap<>();

        /** Replace the request and start over from its first entry. */
        public void offer(long[] chunks) {
            // The array is kept, not copied. waiting and sent survive, so a re-offered chunk still
            // honours its resend guard.
            this.want = chunks == null ? new long[0] : chunks;
            this.head = 0;
        }

        /**
         * This counts every entry from head on, including finished ones that lie past an
         * unfinished gap.
         */
        public int size() { return Math.max(0, want.length - head); }

        /** Whether a disk read for {@code key} is still outstanding. */
        public boolean waitingFor(long key) { return waiting.contains(key); }

        /** The chunk went out: stop waiting and start its resend guard. */
        public void complete(long key, long now) {
            waiting.remove(key);
            sent.put(key, now);
        }

        public void fail(long key) { waiting.remove(key); }

        /** Drop resend guards that have expired. */
        public void prune(long now) {
            // recentlySent checks expiry itself, so this only bounds the map. A chunk sent at tick
            // 200 expires at tick 300 in both tests.
            sent.values().removeIf(marked -> now - marked >= RESEND_TICKS);
        }

        private boolean recentlySent(long key, long now) {
            Long marked = sent.get(key);
            return marked != null && now - marked < RESEND_TICKS;
        }
    }

    // ---- the serve pass ---------------------------------------------

    /** Walk the queue from its head and serve what the budgets allow:
     *  stored tiles first, then live samples, then disk reads. The head
     *  advances over the leading run of finished entries; the pass stops
     *  after {@link #LOOKAHEAD} unfinished ones or when bytes run out.
     *  Returns how many chunks were handled. */
    public static int serve(Queue q, Resolver r, Budget b, long now) {
        int handled = 0;
        int stored = 0;
        int seen = 0;
        boolean prefix = true;
        for (int i = q.head; i < q.want.length && seen < LOOKAHEAD && r.bytesLeft(); i++) {
            long k = q.want[i];
            boolean done;
            // An entry already sent or awaiting disk counts as finished, so head can pass it
            // without another send.
            if (q.recentlySent(k, now) || q.waiting.contains(k)) {
                done = true;
            } else if (r.defer(k)) {
                done = false;
            } else if (r.hasFresh(k)) {
                // The stored cap is per pass. The live and disk allowances are taken from b in
                // place, so one Budget passed to several serve calls is shared among them.
                if (stored < STORED_PER_TICK) {
                    r.sendStored(k);
                    q.complete(k, now);
                    stored++;
                    handled++;
                    done = true;
                } else {
                    done = false;
                }
            } else if (r.isLoaded(k)) {
                if (b.live > 0) {
                    b.live--;
                    r.sampleLive(k);
                    q.complete(k, now);
                    handled++;
                    done = true;
                } else {
                    done = false;
                }
            } else if (r.diskBusy(k)) {
                q.waiting.add(k);
                done = true;
            } else if (b.disk > 0 && r.diskInflight() < DISK_INFLIGHT) {
                b.disk--;
                // The key is marked waiting before startDisk, so a completion fired during the
                // call is not undone by a later add.
                q.waiting.add(k);
                r.startDisk(k);
                handled++;
                done = true;
            } else {
                done = false;
            }
            // head moves only across the unbroken run of finished entries. After the first
            // unfinished one, every entry, finished or not, counts toward LOOKAHEAD.
            if (done && prefix) {
                q.head = i + 1;
            } else {
                prefix = false;
                seen++;
            }
        }
        return handled;
    }
}
