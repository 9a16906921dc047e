package technologies.next.items;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * lays the atlas over the world. serves at chunk level: the chunks a player asked for are sent,
 * sampled live when loaded or read from disk otherwise.
 *
 * the ledger is shared across players (a chunk sampled once is sent to everyone who asks).
 * requests from the wire are buffered in a per-player queue, served round-robin across players.
 * only chunks that are loaded or already stored on disk are read; no input can make the server
 * generate chunks.
 *
 * per-player tiles are packed with deflate level 1. disk reads decode off the tick, on one
 * low-priority thread.
 */
public final class TerrainAtlas {
    /**
     * Times in milliseconds. A loaded chunk's sample is resent from the ledger for 30 s before it
     * is sampled again. An ungenerated marker outside loaded range is trusted for 20 s.
     */
    static final long LIVE_FRESH_MS = 30_000, UNGEN_FRESH_MS = 20_000;
    /**
     * The allowance is checked before each send, so one tile can overshoot it. Four full tiles are
     * 7236, a fifth makes 9045 and stops the player for this tick.
     */
    static final int RAW_BYTES_PER_TICK = 9_000;
    /**
     * Load events are capped per dimension per tick. A dimension's backlog holds at most
     * LOAD_BACKLOG keys, and further load events are dropped until it drains.
     */
    static final int LOAD_EVENTS_PER_TICK = 2, UNLOAD_SAMPLES_PER_TICK = 4, LOAD_BACKLOG = 4096;
    /**
     * Counted in server ticks, so at 20 ticks a second the stores flush every five minutes.
     */
    static final int FLUSH_EVERY = 6000;
    static final int MAX_REGIONS = 48;

    /**
     * One thread, so decodes run one at a time. It is a daemon, so it never keeps the JVM alive.
     */
    private static final java.util.concurrent.ExecutorService DECODE = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vector-items-atlas-decode");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Null before start and after stopping; every entry point checks it first.
     */
    private static TerrainAtlas current;

    private final MinecraftServer server;
    private final String mark;
    private final Path root;
    private final Map<ResourceKey<Level>, AtlasStore> stores = new HashMap<>();
    private final Map<java.util.UUID, Seat> seats = new HashMap<>();
    private final Map<ResourceKey<Level>, Map<Long, java.util.Set<java.util.UUID>>> diskWait = new HashMap<>();
    private final Map<ResourceKey<Level>, LinkedHashSet<Long>> loadBacklog = new HashMap<>();
    private final ConcurrentLinkedQueue<Result> results = new ConcurrentLinkedQueue<>();
    /**
     * inflight counts reads started and not yet taken back from results. rot is the round-robin
     * offset.
     */
    private int inflight, unloadSampled, rot;

    long statLive, statDisk, statUngen, statSent, statLoadEvents;

    private record Result(ResourceKey<Level> dim, long k, AtlasChunk e) {}

    private static final class Seat {
        final java.util.UUID id;
        ResourceKey<Level> dim;
        AtlasPlan.Queue q = new AtlasPlan.Queue();
        final List<AtlasChunk> out = new ArrayList<>();
        int raw;

        Seat(java.util.UUID id) {
            this.id = id;
        }
    }

    private TerrainAtlas(MinecraftServer s) {
        this.server = s;
        this.root = s.getWorldPath(LevelResource.ROOT).resolve("data").resolve("vectoritems").resolve("atlas");
        this.mark = readOrMakeMark(root);
    }

    // ---- lifecycle ----

    static void onStarted(MinecraftServer s) {
        current = new TerrainAtlas(s);
        VectorItems.LOGGER.info("[ATLAS] terrain ledger online — mark {} at {}", current.mark, current.root);
    }

    static void onStopping(MinecraftServer s) {
        TerrainAtlas a = current;
        if (a == null) return;
        for (AtlasStore st : a.stores.values()) st.flush();
        AtlasStore.drain(8000);
        VectorItems.LOGGER.info("[ATLAS] saved — live {} / disk {} / ungenerated {} / sent {}", a.statLive, a.statDisk, a.statUngen, a.statSent);
        current = null;
    }

    public static String mark() {
        TerrainAtlas a = current;
        return a == null ? null : a.mark;
    }

    public static TerrainAtlas current() {
        return current;
    }

    // ---- inputs ----

    static void onLeave(ServerPlayer p) {
        TerrainAtlas a = current;
        // Queued requests and unsent tiles go with the seat. Disk results still pending for this
        // player are skipped in step 1.
        if (a != null) a.seats.remove(p.getUUID());
    }

    /** A request from the wire. Requests for a dimension other than the player's current one are
     *  dropped; a change of dimension starts the player's queue afresh. */
    static void onWant(ServerPlayer p, ResourceLocation dim, long[] chunks) {
        TerrainAtlas a = current;
        if (a == null) return;
        ResourceKey<Level> here = p.serverLevel().dimension();
        if (!here.location().equals(dim)) return;
        Seat s = a.seats.computeIfAbsent(p.getUUID(), Seat::new);
        // A new queue drops everything asked for in the previous dimension.
        if (s.dim != here) {
            s.q = new AtlasPlan.Queue();
            s.dim = here;
        }
        s.q.offer(chunks);
    }

    static void onChunkLoad(ServerLevel w, LevelChunk c) {
        TerrainAtlas a = current;
        if (a == null) return;
        // a chunk that just loaded is queued here and sampled later from the tick
        AtlasChunk e = a.store(w.dimension()).get(c.getPos().x, c.getPos().z);
        long now = System.currentTimeMillis();
        // only queue the sample when the ledger is missing it, it is ungenerated, or it is older
        // than five minutes
        if (e == null || e == AtlasStore.LOADING || e.ungen() || now - e.stamp > 5 * 60_000) {
            LinkedHashSet<Long> q = a.loadBacklog.computeIfAbsent(w.dimension(), k -> new LinkedHashSet<>());
            // A set, so a chunk loaded twice is queued once. When full, new keys are dropped.
            if (q.size() < LOAD_BACKLOG) q.add(AtlasPlan.key(c.getPos().x, c.getPos().z));
        }
    }

    /** Samples an unloading chunk into the ledger when it is not already known and fresh, and only
     *  a few a tick. */
    static void onChunkUnload(ServerLevel w, LevelChunk c) {
        TerrainAtlas a = current;
        // unloadSampled is reset each tick. Past the cap, unloading chunks are not sampled at all.
        if (a == null || a.unloadSampled >= UNLOAD_SAMPLES_PER_TICK) return;
        AtlasStore st = a.store(w.dimension());
        AtlasChunk e = st.get(c.getPos().x, c.getPos().z);
        long now = System.currentTimeMillis();
        // Unloading uses a one minute window, shorter than the five used on load.
        if (e != null && e != AtlasStore.LOADING && !e.ungen() && now - e.stamp <= 60_000) return;
        st.put(AtlasSampler.live(w, c, now));
        a.unloadSampled++;
        a.statLive++;
    }

    // ---- the one tick pass ----

    static void onTick(MinecraftServer s) {
        TerrainAtlas a = current;
        if (a != null) a.tick();
    }

    private AtlasStore store(ResourceKey<Level> dim) {
        return stores.computeIfAbsent(dim, d -> new AtlasStore(root.resolve(d.location().getNamespace()).resolve(d.location().getPath()), MAX_REGIONS, 0));
    }

    private void tick() {
        // now is the tick count, used for queue timing and periodic work. ms is wall time, used
        // for sample stamps.
        long now = server.getTickCount();
        long ms = System.currentTimeMillis();
        unloadSampled = 0;

        // 1. disk reads that finished since the last tick
        Result r;
        while ((r = results.poll()) != null) {
            // Every result, failed or not, balances one increment in startDisk.
            inflight--;
            var waitMap = diskWait.get(r.dim());
            // Waiters are removed, so a later request for the same chunk starts a new read.
            java.util.Set<java.util.UUID> who = waitMap == null ? null : waitMap.remove(r.k());
            // A null entry means the read or decode failed. Nothing is stored and the waiters are
            // failed.
            if (r.e() != null) {
                store(r.dim()).put(r.e());
                if (r.e().ungen()) statUngen++;
                else statDisk++;
            }
            if (who == null) continue;
            for (java.util.UUID id : who) {
                Seat s = seats.get(id);
                // Skips players who left or changed dimension while the read was running.
                if (s == null || s.dim != r.dim()) continue;
                if (r.e() != null) {
                    s.out.add(r.e());
                    s.raw += rawSize(r.e());
                    s.q.complete(r.k(), now);
                } else s.q.fail(r.k());
            }
        }

        // 2. drain the load backlog onto the ledger
        for (var en : loadBacklog.entrySet()) {
            ServerLevel w = server.getLevel(en.getKey());
            var it = en.getValue().iterator();
            int n = 0;
            while (it.hasNext() && n < LOAD_EVENTS_PER_TICK) {
                long k = it.next();
                // Removed before the checks, so an entry whose chunk is gone is still consumed.
                // Only successful samples count toward the cap.
                it.remove();
                if (w == null) continue;
                // With false this never loads or generates. Chunks that are not full are skipped.
                if (!(w.getChunkSource().getChunk(AtlasPlan.kx(k), AtlasPlan.kz(k), false) instanceof LevelChunk c)) continue;
                store(en.getKey()).put(AtlasSampler.live(w, c, ms));
                statLive++;
                statLoadEvents++;
                n++;
            }
        }

        // 3. serve every seated player round-robin, spending a shared global allowance
        AtlasPlan.Budget budget = AtlasPlan.Budget.perTick();
        List<Seat> order = new ArrayList<>(seats.values());
        if (!order.isEmpty()) {
            // The start moves by one each tick; with three seats and rot 1 the order is 1, 2, 0.
            // The budget is shared, so whoever goes first is served first.
            rot = (rot + 1) % order.size();
            for (int i = 0; i < order.size(); i++) {
                Seat s = order.get((i + rot) % order.size());
                ServerPlayer p = server.getPlayerList().getPlayer(s.id);
                ServerLevel w = s.dim == null ? null : server.getLevel(s.dim);
                if (p == null || w == null) continue;
                AtlasPlan.serve(s.q, new Res(this, s, w, ms), budget, now);
                // Runs for every served seat, resetting raw even when nothing was sent, so the
                // byte allowance is per tick.
                flushSeat(p, s);
                // Every 200 ticks, about ten seconds.
                if (now % 200 == 0) s.q.prune(now);
            }
        }

        if (now % FLUSH_EVERY == 0)
            for (AtlasStore st : stores.values()) st.flush();
    }

    /** One player's view of the shared ledger while serving: what is sent, what is deferred, and
     *  the per-player raw allowance. */
    private static final class Res implements AtlasPlan.Resolver {
        final TerrainAtlas a;
        final Seat seat;
        final ServerLevel w;
        final AtlasStore st;
        final long ms;

        Res(TerrainAtlas a, Seat seat, ServerLevel w, long ms) {
            this.a = a;
            this.seat = seat;
            this.w = w;
            this.st = a.store(w.dimension());
            this.ms = ms;
        }

        @Override public boolean defer(long k) {
            AtlasChunk e = st.get(AtlasPlan.kx(k), AtlasPlan.kz(k));
            // the store is loading this chunk right now
            return e == AtlasStore.LOADING;
        }

        @Override public boolean hasFresh(long k) {
            AtlasChunk e = st.get(AtlasPlan.kx(k), AtlasPlan.kz(k));
            if (e == null || e == AtlasStore.LOADING) return false;
            // a loaded chunk's sample only counts as fresh for a limited time
            if (isLoaded(k)) return ms - e.stamp < LIVE_FRESH_MS;
            // an ungenerated column inside loaded range will not stay ungenerated forever
            return !e.ungen() || ms - e.stamp <= UNGEN_FRESH_MS;
        }

        @Override public void sendStored(long k) {
            AtlasChunk e = st.get(AtlasPlan.kx(k), AtlasPlan.kz(k));
            if (e != null && e != AtlasStore.LOADING) {
                seat.out.add(e);
                seat.raw += rawSize(e);
            }
        }

        @Override public boolean isLoaded(long k) {
            return w.getChunkSource().hasChunk(AtlasPlan.kx(k), AtlasPlan.kz(k));
        }

        @Override public void sampleLive(long k) {
            if (!(w.getChunkSource().getChunk(AtlasPlan.kx(k), AtlasPlan.kz(k), false) instanceof LevelChunk c)) return;
            AtlasChunk e = AtlasSampler.live(w, c, ms);
            st.put(e);
            seat.out.add(e);
            seat.raw += rawSize(e);
            a.statLive++;
        }

        @Override public void startDisk(long k) {
            a.startDisk(w, k, seat.id);
        }

        @Override public int diskInflight() {
            return a.inflight;
        }

        @Override public boolean diskBusy(long k) {
            var m = a.diskWait.get(w.dimension());
            if (m == null) return false;
            java.util.Set<java.util.UUID> who = m.get(k);
            if (who == null) return false;
            // Joins a read already running for this chunk instead of starting another.
            who.add(seat.id);
            return true;
        }

        @Override public boolean bytesLeft() {
            return seat.raw < RAW_BYTES_PER_TICK;
        }
    }

    private void startDisk(ServerLevel w, long k, java.util.UUID who) {
        ResourceKey<Level> dim = w.dimension();
        // The waiter is registered before the read is issued. The callback only queues a Result,
        // so diskWait, inflight and the stores are only touched from the tick.
        diskWait.computeIfAbsent(dim, d -> new HashMap<>()).computeIfAbsent(k, kk -> new java.util.HashSet<>()).add(who);
        inflight++;
        int cx = AtlasPlan.kx(k), cz = AtlasPlan.kz(k);
        ChunkMap cm = w.getChunkSource().chunkMap;
        int bottom = w.getMinBuildHeight(), top = w.getMaxBuildHeight();
        var gen = w.getChunkSource().getGenerator().getTypeNameForDataFixer();
        // the read result is decoded on the low-priority decode thread, not on the io worker that
        // completes the read
        cm.read(new ChunkPos(cx, cz)).thenApplyAsync(opt -> decode(cm, w, dim, gen, opt, cx, cz, bottom, top), DECODE).whenComplete((e, err) -> {
            if (err != null) VectorItems.LOGGER.debug("[ATLAS] chunk {} {} unreadable: {}", cx, cz, err.toString());
            // A failed read still yields a Result, so inflight comes back down and the waiters are
            // failed.
            results.add(new Result(dim, k, err == null ? e : null));
        });
    }

    private static AtlasChunk decode(ChunkMap cm, ServerLevel w, ResourceKey<Level> dim,
                                     java.util.Optional<net.minecraft.resources.ResourceKey<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator>>> gen,
                                     java.util.Optional<CompoundTag> opt, int cx, int cz, int bottom, int top) {
        long now = System.currentTimeMillis();
        // Nothing stored on disk for this chunk, so it is recorded as ungenerated.
        if (opt.isEmpty()) return AtlasChunk.ungenerated(cx, cz, now);
        CompoundTag nbt = opt.get();
        // old chunks are upgraded to the current format before sampling
        int dv = ChunkStorage.getVersion(nbt);
        // Only tags older than the running data version are upgraded.
        if (dv < net.minecraft.SharedConstants.getCurrentVersion().getDataVersion().getVersion())
            nbt = cm.upgradeChunkTag(dim, w::getDataStorage, nbt, gen);
        return AtlasSampler.fromNbt(nbt, cx, cz, bottom, top, now);
    }

    private void flushSeat(ServerPlayer p, Seat s) {
        if (s.out.isEmpty()) {
            s.raw = 0;
            return;
        }
        try {
            // Sized to a third of the raw count plus 64; 9045 gives 3079.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(s.raw / 3 + 64);
            // fastest compression level
            java.util.zip.Deflater def = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED);
            try (DataOutputStream o = new DataOutputStream(new DeflaterOutputStream(bos, def))) {
                for (AtlasChunk e : s.out) e.write(o);
            } finally {
                // A Deflater passed in is not ended by closing the stream, so its native memory is
                // freed here.
                def.end();
            }
            AtlasNet.send(p, new AtlasNet.Tiles(mark, s.dim.location(), s.out.size(), bos.toByteArray()));
            statSent += s.out.size();
        } catch (java.io.IOException ex) {
            VectorItems.LOGGER.warn("[ATLAS] cannot pack tiles: {}", ex.toString());
        }
        // Cleared even after a packing failure, so those tiles are dropped, not retried.
        s.out.clear();
        s.raw = 0;
    }

    private static int rawSize(AtlasChunk e) {
        // These counts drive the per-tick allowance and the buffer size.
        return e.ungen() ? 17 : 1809;
    }

    private static String readOrMakeMark(Path root) {
        Path f = root.resolve("stamp");
        try {
            if (Files.isRegularFile(f)) {
                String s = Files.readString(f, StandardCharsets.UTF_8).trim();
                // A file that is not a UUID falls through to a new mark.
                java.util.UUID.fromString(s); // validate, not just read
                return s;
            }
        } catch (IOException | IllegalArgumentException ex) {
            VectorItems.LOGGER.warn("[ATLAS] stamp unreadable ({}); a new world mark is issued", ex.toString());
        }
        String s = java.util.UUID.randomUUID().toString();
        try {
            Files.createDirectories(root);
            // An existing stamp is left as is, even one that failed to read.
            if (!Files.exists(f)) Files.writeString(f, s + "\n", StandardCharsets.UTF_8);
        } catch (IOException ex) {
            VectorItems.LOGGER.warn("[ATLAS] cannot write stamp: {}", ex.toString());
        }
        // Returned even if it could not be written, in which case it lasts only for this run.
        return s;
    }
}
