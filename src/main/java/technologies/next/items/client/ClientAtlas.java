package technologies.next.items.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import technologies.next.items.AtlasChunk;
import technologies.next.items.AtlasNet;
import technologies.next.items.AtlasPlan;
import technologies.next.items.AtlasSampler;
import technologies.next.items.AtlasStore;
import technologies.next.items.VectorItems;

/**
 * The client half of atlas streaming: what you have, what's missing, and what to ask for.
 *
 *   FRONT (demand): once a second the chunks inside the currently wanted windows that the client
 *   neither has loaded nor holds fresh in its store are requested from the server. When nothing is
 *   missing, nothing is sent apart from one empty request that clears the previous one.
 *
 *   HARVEST (supply): loaded chunks are sampled into the store a few per tick, in spiral order around
 *   the player, and chunks are sampled again as they unload.
 *
 * Stores are kept per dimension and persisted to disk only on a remote server once a sync mark is known.
 */
public final class ClientAtlas {
    private ClientAtlas() {}

    /**
     * Keyed by dimension id such as "minecraft:overworld"; store() creates each store on first
     * use.
     */
    private static final Map<String, AtlasStore> STORES = new ConcurrentHashMap<>();

    /** Which server this client is holding chunks for — the partition that keeps a singleplayer cache
     *  from ever being read as a server's. */
    private static volatile String serverId = "none";
    /** Current sync mark, or null while unlinked. Part of the persistence path. */
    private static volatile String mark;
    /**
     * True when connected to a remote server; only then do stores get a directory on disk.
     */
    private static volatile boolean remote;

    // =====================================================================================
    // Wanted windows — who is asking to see what.
    // =====================================================================================
    private static final int WANT_TTL = 100;    // ticks a window lives without being re-wanted

    private static final int ASK_EVERY = 20;    // once a second, not per frame
    /**
     * Limits passed to every AtlasStore; 50 MiB is 52,428,800 bytes.
     */
    private static final long CAP_BYTES = 50L * 1024 * 1024;
    private static final int MAX_REGIONS = 40;

    /** A window some owner wants filled, in a dimension, until tick {@code until}. */
    private record Want(String dim, AtlasPlan.Window w, long until) {}

    /** Keyed by owner; an owner that stops refreshing its window ages out after {@link #WANT_TTL}. */
    private static final Map<Object, Want> WANTS = new LinkedHashMap<>();
    /**
     * Client tick counter. Want expiry and the receive meter run on it, not on game time.
     */
    private static long tickNow;
    private static boolean askedNonEmpty; // was the last request non-empty? then one empty one follows.

    // =====================================================================================
    // Harvest cursor.
    // =====================================================================================
    private static long[] harvestOrder = new long[0];
    private static int harvestCur;
    /**
     * MIN_VALUE is a sentinel no player chunk sits at, so the first harvest builds the spiral.
     */
    private static int harvestPcx = Integer.MIN_VALUE, harvestPcz = Integer.MIN_VALUE, harvestVd = -1;

    // Cap live unload sampling so chunk teardown can't become the cost.
    private static int unloadSampled;
    private static final int UNLOAD_PER_TICK = 6;

    /** Loaded chunks sampled per tick by the harvest sweep. */
    private static final int HARVEST_PER_TICK = 2;
    /** Age after which a live sample of a loaded chunk is taken again. */
    private static final long HARVEST_AGAIN_MS = 60_000;
    /** Age after which an unloading chunk is resampled, and an "ungenerated" answer is asked again. */
    private static final long UNGEN_RETRY_MS = 30_000;
    /** Age after which a stored chunk counts as stale for requests. */
    private static final long STALE_MS = 600_000;

    private static long harvested, received;

    public static void onJoin(Minecraft mc) {
        // Flushed before clearing so the previous session's data is written under its old
        // directories.
        flushAll();
        STORES.clear();
        WANTS.clear();
        mark = null;
        remote = !mc.hasSingleplayerServer();
        if (remote) {
            ServerData si = mc.getCurrentServer();
            // The server address becomes a directory name after safe(): "My Server:25565" becomes
            // "my_server_25565".
            serverId = "mp-" + safe(si == null ? "unknown" : si.ip);
        } else serverId = "sp-local";
        harvestOrder = new long[0];
        // Forces the harvest spiral to be rebuilt on the next tick.
        harvestPcx = Integer.MIN_VALUE;
    }

    public static void onDisconnect() {
        flushAll();
        STORES.clear();
        WANTS.clear();
        mark = null;
    }

    /** A new sync mark: if it replaces an earlier one, drop what the stores hold; then rebase persistence
     *  so each dimension files under the new mark. */
    public static void onHello(String m) {
        // A repeated or empty mark changes nothing.
        if (m == null || m.isEmpty() || m.equals(mark)) return;
        // A different mark discards everything held, since it was filed under the old one.
        if (mark != null && !m.equals(mark)) STORES.clear();
        mark = m;
        // Stores made while unlinked have no directory; rebasing gives them one once the mark is
        // known.
        for (var e : STORES.entrySet()) e.getValue().rebase(dirFor(e.getKey()));
    }

    public static void onTiles(AtlasNet.Tiles t) {
        // Tiles that arrive before any hello adopt the mark they carry.
        if (mark == null) onHello(t.mark());
        if (!t.mark().equals(mark)) return; // reply from before a mark change
        AtlasStore st = store(t.dim().toString());
        long now = System.currentTimeMillis();
        int n = 0;
        try (DataInputStream in = new DataInputStream(
                new InflaterInputStream(new ByteArrayInputStream(t.blob())))) {
            // Entries read before a decode error stay stored, and the log shows how many were
            // kept.
            for (int i = 0; i < t.count(); i++) {
                st.put(AtlasChunk.read(in, now, true));
                n++;
            }
        } catch (IOException | RuntimeException ex) {
            VectorItems.LOGGER.warn("[ATLAS] tiles unreadable after {} of {}: {}", n, t.count(), ex.toString());
        }
        received += n;
        // Adds to the current tick's slot of the one-second meter.
        RECV[(int) (tickNow % RECV.length)] += n;
    }

    /**
     * A chunk is leaving client memory: sample it if its stored entry is missing, in flight, ungenerated
     * or older than {@link #UNGEN_RETRY_MS}. At most {@link #UNLOAD_PER_TICK} per tick, so an unload
     * storm stays cheap.
     */
    public static void onChunkUnload(ClientLevel w, LevelChunk c) {
        if (unloadSampled >= UNLOAD_PER_TICK) return;
        AtlasStore st = store(dimId(w));
        AtlasChunk e = st.get(c.getPos().x, c.getPos().z);
        long now = System.currentTimeMillis();
        // Skipped when the stored entry is a real, generated sample at most 30 s old.
        if (e != null && e != AtlasStore.LOADING && !e.ungen() && now - e.stamp <= UNGEN_RETRY_MS) return;
        st.put(AtlasSampler.live(w, c, now));
        unloadSampled++;
        harvested++;
    }

    // =====================================================================================
    // Wanted windows — the front side.
    // =====================================================================================

    /** Ask for a window. Re-asking the same window each tick keeps it alive; a window nobody refreshes
     *  expires on its own. */
    public static synchronized void want(Object owner, Level w, int bx, int bz, int r, boolean square) {
        if (w == null) return;
        // Radius is at least 1. A new put replaces the owner's previous window and pushes its
        // expiry 100 ticks ahead.
        WANTS.put(owner, new Want(dimId(w),
                new AtlasPlan.Window(bx, bz, Math.max(1, r), square), tickNow + WANT_TTL));
    }

    /** Stop asking for this owner's window right now. */
    public static synchronized void drop(Object owner) { WANTS.remove(owner); }

    // =====================================================================================
    // Tick.
    // =====================================================================================
    public static void tick(Minecraft mc) {
        tickNow++;
        unloadSampled = 0; // new tick → fresh budget
        // Cleared before any tiles this tick are counted, so the slot holds only this tick's
        // arrivals.
        RECV[(int) (tickNow % RECV.length)] = 0;
        ClientLevel w = mc.level;
        // tickNow still advances without a level, so wants keep ageing.
        if (w == null || mc.player == null) return;

        harvest(mc, w);
        // At 20 ticks per second, asking every 20 ticks and flushing every 1200 means once a
        // second and once a minute.
        if (tickNow % ASK_EVERY == 0) ask(w);
        if (tickNow % 1200 == 0) flushAll();     // write stores out once a minute
    }

    /**
     * HARVEST — samples loaded chunks around the player into the store, {@link #HARVEST_PER_TICK} per
     * tick, resuming the spiral where the previous tick stopped.
     */
    private static void harvest(Minecraft mc, ClientLevel w) {
        int pcx = mc.player.getBlockX() >> 4, pcz = mc.player.getBlockZ() >> 4;
        // The spiral is rebuilt only when the player's chunk or the render distance changes.
        int vd = mc.options.getEffectiveRenderDistance();
        if (pcx != harvestPcx || pcz != harvestPcz || vd != harvestVd) {
            // Window centred on the middle of the player's chunk, with a radius of one render
            // distance plus half a chunk: render distance 10 gives 168 blocks.
            harvestOrder = AtlasPlan.spiral(new AtlasPlan.Window((pcx << 4) + 8, (pcz << 4) + 8, (vd << 4) + 8, true));
            harvestCur = 0;
            harvestPcx = pcx;
            harvestPcz = pcz;
            harvestVd = vd;
        }
        if (harvestOrder.length == 0) return;

        AtlasStore st = store(dimId(w));
        long now = System.currentTimeMillis();
        int took = 0;
        // guard limits the scan to one full pass, so a tick with nothing to sample stops after
        // every key has been looked at once.
        for (int guard = 0; guard < harvestOrder.length && took < HARVEST_PER_TICK; guard++) {
            long k = harvestOrder[harvestCur];
            harvestCur = (harvestCur + 1) % harvestOrder.length;
            int cx = AtlasPlan.kx(k), cz = AtlasPlan.kz(k);
            if (!w.hasChunk(cx, cz)) continue;
            AtlasChunk e = st.get(cx, cz);
            // Resample unless the entry is a live sample (src 1) younger than HARVEST_AGAIN_MS.
            boolean stale = e == null || e == AtlasStore.LOADING || e.ungen() || e.src != AtlasChunk.SRC_LIVE || now - e.stamp >= HARVEST_AGAIN_MS;
            // false asks for the chunk without loading it. A chunk not fully loaded is skipped
            // without using budget.
            if (stale && w.getChunkSource().getChunk(cx, cz, false) instanceof LevelChunk c) {
                st.put(AtlasSampler.live(w, c, now));
                took++;
                harvested++;
            }
        }
    }

    // =====================================================================================
    // Request — demand minus coverage.
    // =====================================================================================
    private static void ask(ClientLevel w) {
        if (!ClientPlayNetworking.canSend(AtlasNet.Want.ID)) return;
        String dim = dimId(w);
        List<AtlasPlan.Window> ws = new ArrayList<>();
        synchronized (ClientAtlas.class) {
            Iterator<Want> it = WANTS.values().iterator();
            while (it.hasNext()) {
                Want x = it.next();
                // Expired windows are removed only here, once a second, so an expired window can
                // linger up to 20 ticks.
                if (x.until() < tickNow) {
                    it.remove();
                    continue;
                }
                // Windows for other dimensions stay held but are not asked for.
                if (x.dim().equals(dim)) ws.add(x.w());
            }
        }
        // After a non-empty request send one empty one, then stay silent until something is needed.
        long[] need = ws.isEmpty() ? new long[0] : AtlasPlan.need(ws, ledger(w), AtlasPlan.MAX_REQUEST);
        // Sends when something is needed, or once right after a non-empty request so the server
        // drops it; otherwise silent.
        if (need.length == 0 && !askedNonEmpty) return;
        askedNonEmpty = need.length > 0;
        ClientPlayNetworking.send(new AtlasNet.Want(w.dimension().location(), need));
    }

    /** What this client knows about a chunk, without asking the server. Codes: 4 loaded, 6 request in
     *  flight, 0 unknown, 1/5 ungenerated (old/recent answer), 2/3 stored (stale/fresh). */
    static AtlasPlan.Ledger ledger(ClientLevel w) {
        AtlasStore st = store(dimId(w));
        long now = System.currentTimeMillis();
        // now is taken once when the ledger is built, so every chunk in one request is aged
        // against the same instant.
        return (cx, cz) -> {
            // A loaded chunk wins over whatever the store says.
            if (w.hasChunk(cx, cz)) return AtlasPlan.LIVE;
            AtlasChunk e = st.get(cx, cz);
            if (e == AtlasStore.LOADING) return AtlasPlan.PENDING;
            if (e == null) return AtlasPlan.UNKNOWN;
            // Ages here use the receive time e.got, while harvest uses the sample stamp.
            long age = now - e.got;
            if (e.ungen())
                return age > UNGEN_RETRY_MS ? AtlasPlan.UNGEN_DUE : AtlasPlan.UNGEN_FRESH;
            return age > STALE_MS ? AtlasPlan.STALE : AtlasPlan.FRESH;
        };
    }

    /** Raw stored entry for a chunk. */
    static AtlasChunk entry(String dim, int cx, int cz) { return store(dim).get(cx, cz); }

    public static int rev(String dim, int rx, int rz) { return store(dim).rev(rx, rz); }

    public static String dimId(Level w) { return w.dimension().location().toString(); }

    // Chunks received per tick over the last 20 ticks.
    private static final int[] RECV = new int[20];

    /** Chunks/second arriving, for the meter. */
    public static int frontPerSecond() { int s = 0; for (int v : RECV) s += v; return s; }

    /**
     * Reads without creating a store, unlike store().
     */
    public static long cached(String dim) { AtlasStore st = STORES.get(dim); return st == null ? 0 : st.count(); }
    public static boolean full(String dim) { AtlasStore st = STORES.get(dim); return st != null && st.full(); }
    public static String mark() { String m = mark; return m == null ? "" : m; }
    public static boolean linked() { return mark != null; }
    public static long received() { return received; }
    public static long harvested() { return harvested; }

    // =====================================================================================
    // Stores + persistence.
    // =====================================================================================

    private static AtlasStore store(String dim) {
        return STORES.computeIfAbsent(dim, d -> new AtlasStore(dirFor(d), MAX_REGIONS, CAP_BYTES));
    }

    private static Path dirFor(String dim) {
        String m = mark;
        // A null directory means the store keeps everything in memory only.
        if (!remote || m == null) return null; // singleplayer / unlinked: memory only
        String[] p = dim.split(":", 2);
        // Layout: gameDir/vectoritems/atlas/<server>/<mark>/<namespace>/<path>. An id without a
        // colon files under path "world".
        return Minecraft.getInstance().gameDirectory.toPath().resolve("vectoritems").resolve("atlas")
                .resolve(serverId).resolve(safe(m)).resolve(safe(p[0])).resolve(safe(p.length > 1 ? p[1] : "world"));
    }

    private static void flushAll() {
        for (AtlasStore st : STORES.values()) st.flush();
    }

    private static String safe(String s) {
        // Each run of characters outside a-z, 0-9, '.', '_' and '-' collapses to one '_'.
        String t = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
        // Over 64 chars, the first 48 are kept plus the hex hash of the original text, so long
        // names sharing a prefix still get different directories.
        if (t.length() > 64) t = t.substring(0, 48) + "_" + Integer.toHexString(s.hashCode());
        // An all-dot name would resolve to the current or parent directory.
        if (t.matches("\\.+")) t = t.replace('.', '_');
        // An empty result becomes "_" so a path segment is never empty.
        return t.isEmpty() ? "_" : t;
    }

}
