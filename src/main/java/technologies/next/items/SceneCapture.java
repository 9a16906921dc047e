/*
 * Turns a selected box of one level into a SceneBlob and streams it to one player in slices. start
 * queues a Job per player, and tick, run each server tick, advances only the front job of each
 * queue through step. A job first gathers chunk columns: loaded ones are read inline within a
 * per-tick budget, and the rest are read from storage, decoded on the WORK thread and handed back
 * as Disk records through the job's done queue. Once every column is merged, the blob is packed on
 * WORK, cut into parts and sent a few per tick. The palette, cells and counters of a Job are
 * written only by readLive and merge, which both run from tick.
 */
package technologies.next.items;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkStorage;

/**
 * Builds the SceneBlob for one holoprojector selection.
 *
 *   LIVE    - chunk already loaded: read on the server thread, a few per tick.
 *   OFFLINE - chunk tag read through ChunkMap.read, upgraded if needed and decoded
 *             into section containers on a single background thread.
 *
 * The packed blob is then streamed to the player in parts.
 */
public final class SceneCapture {
    /** Live chunk reads processed per server tick. */
    static final int LIVE_PER_TICK = 2;
    /** Bounded in-flight disk reads. */
    static final int DISK_INFLIGHT = 6;
    /** Parts streamed to the client per tick while sending. */
    static final int PARTS_PER_TICK = 2;
    /** Max labels per capture. */
    static final int MAX_CARDS = 64;

    private SceneCapture() {
    }

    /**
     * Per-player queue of capture jobs in which only the first job is advanced and the others
     * wait. An entry is removed by cancel, or by tick once the player is gone or the queue is
     * empty.
     */
    private static final Map<UUID, ArrayDeque<Job>> JOBS = new HashMap<>();

    /** Cap on queued jobs (repeat captures) kept alive per player. */
    static final int QUEUE = 3;

    /** Single background thread for packing and for offline chunk decode. */
    private static final java.util.concurrent.ExecutorService WORK = java.util.concurrent.Executors
            .newSingleThreadExecutor(r -> {
                // A daemon thread, so pending scene work does not keep the JVM alive when it shuts
                // down.
                Thread t = new Thread(r, "vectoritems-scene-capture");
                t.setDaemon(true);
                return t;
            });

    /**
     * Codec for a saved section's block_states compound, with air as the default state; decode
     * uses it to rebuild sections on the background thread.
     */
    private static final Codec<PalettedContainer<BlockState>> STATES =
            PalettedContainer.codecRW(Block.BLOCK_STATE_REGISTRY, BlockState.CODEC,
                    PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());

    /** One decoded offline chunk: dense sections + block-entity snapshots. */
    private record Disk(long k, byte prov, PalettedContainer<BlockState>[] secs,
                        int minSec, List<SceneBlob.Card> cards, int containers) {
    }

    /**
     * All state of one capture: selection, clamped Y range, dense cell grid with its palette,
     * columns still to read, disk results waiting to merge, and the packing and sending progress.
     */
    private static final class Job {
        final java.util.UUID who;
        final ServerLevel w;
        final SceneSelection sel;
        final int token;
        final int ylo, yhi;
        final short[] cells;
        /**
         * Maps a state to its palette index, with -1 meaning not yet known; palList holds the same
         * states in index order for the blob.
         */
        final Object2IntOpenHashMap<BlockState> pal = new Object2IntOpenHashMap<>();
        final List<BlockState> palList = new ArrayList<>();
        /**
         * Chunk keys not yet dispatched, in radial order; a key leaves when it is read live or
         * handed to a disk read.
         */
        final ArrayDeque<Long> todo = new ArrayDeque<>();
        /**
         * Concurrent because disk reads complete on other threads, while step drains it from tick.
         */
        final java.util.concurrent.ConcurrentLinkedQueue<Disk> done = new java.util.concurrent.ConcurrentLinkedQueue<>();
        final List<SceneBlob.Card> cards = new ArrayList<>();
        /**
         * Disk reads dispatched but not yet merged, capped at DISK_INFLIGHT and decremented only
         * when step polls a result.
         */
        int inflight;
        /**
         * Counters passed into the blob: columns read live, columns read from disk, ungenerated
         * columns, failed columns, and containers inside the box.
         */
        int live, disk, ungen, err, containers;
        /**
         * Set once gathering ends; parts is then cut from its result, and next is the index of the
         * next part to send.
         */
        CompletableFuture<byte[]> packed;
        List<byte[]> parts;
        int next;

        Job(java.util.UUID who, ServerLevel w, SceneSelection sel, int token, int ylo, int yhi) {
            this.who = who;
            this.w = w;
            this.sel = sel;
            this.token = token;
            this.ylo = ylo;
            this.yhi = yhi;
            // One short per block of the box, zero-filled, which means air because air is
            // registered first below as index 0.
            this.cells = new short[sel.sx() * (yhi - ylo + 1) * sel.sz()];
            pal.defaultReturnValue(-1);
            // Registering air first fixes it at index 0, so cells that are never written stay air.
            id(Blocks.AIR.defaultBlockState());
            // The shift floors for negative coordinates too; for example x0 = -1 gives chunk -1,
            // not 0.
            int cx0 = sel.x0() >> 4, cx1 = sel.x1() >> 4;
            int cz0 = sel.z0() >> 4, cz1 = sel.z1() >> 4;
            // Order the chunk columns radially outward from the footprint centre.
            int mx = (cx0 + cx1) >> 1, mz = (cz0 + cz1) >> 1;
            List<long[]> ks = new ArrayList<>();
            for (int cz = cz0; cz <= cz1; ++cz) {
                for (int cx = cx0; cx <= cx1; ++cx) {
                    // The key is the Chebyshev distance in chunks from the middle column. For
                    // example, columns 0..4 have middle 2, so column 0 gets 2 and column 2 gets 0;
                    // List.sort is stable, so ties keep the z-then-x scan order.
                    ks.add(new long[]{ChunkPos.asLong(cx, cz), Math.max(Math.abs(cx - mx), Math.abs(cz - mz))});
                }
            }
            ks.sort((a, b) -> Long.compare(a[1], b[1]));
            for (long[] k : ks) {
                todo.add(k[0]);
            }
        }

        int sy() {
            return yhi - ylo + 1;
        }

        /**
         * Returns a state's palette index, adding the state on first sight. Once 65535 states are
         * known, any new state maps to 0 (air). Indices above 32767 become negative shorts, but
         * their bit pattern still carries the index.
         */
        short id(BlockState s) {
            int i = pal.getInt(s);
            if (i < 0) {
                i = palList.size();
                if (i >= 0xFFFF) {
                    return 0;
                }
                pal.put(s, i);
                palList.add(s);
            }
            return (short) i;
        }

        /** Write one block at world coords (clipped to the box). cells: (y*sz+z)*sx+x. */
        void put(int wx, int wy, int wz, BlockState s) {
            int x = wx - sel.x0(), z = wz - sel.z0(), y = wy - ylo;
            if (x < 0 || z < 0 || y < 0 || x >= sel.sx() || z >= sel.sz() || y >= sy()) {
                return;
            }
            // Example with sx=10 and sz=5: the point x=3, y=2, z=1 lands at (2*5+1)*10+3 = 113.
            cells[(y * sel.sz() + z) * sel.sx() + x] = id(s);
        }

        /**
         * Inclusive test in world coordinates against the selection's X/Z and the clamped Y range.
         */
        boolean inBox(int wx, int wy, int wz) {
            return wx >= sel.x0() && wx <= sel.x1() && wz >= sel.z0() && wz <= sel.z1()
                    && wy >= ylo && wy <= yhi;
        }

        /**
         * Adds a sign label in box-relative coordinates. Nothing is added once MAX_CARDS labels
         * exist, or when the text is null or blank, or when the position lies outside the box.
         */
        void card(int wx, int wy, int wz, String text) {
            if (cards.size() >= MAX_CARDS || text == null || text.isBlank() || !inBox(wx, wy, wz)) {
                return;
            }
            cards.add(new SceneBlob.Card(wx - sel.x0(), wy - ylo, wz - sel.z0(), SceneBlob.C_SIGN, text.strip()));
        }
    }

    /** Queue a (re)capture for the player. */
    static void start(ServerPlayer p, SceneSelection sel, int token) {
        MinecraftServer s = p.getServer();
        if (s == null || sel == null) {
            return;
        }
        // An unknown dimension is answered with one Part carrying the note NO DIMENSION and no
        // data; the same reply shape is used for the other refusals below.
        ServerLevel w = s.getLevel(ResourceKey.create(Registries.DIMENSION, sel.dim()));
        if (w == null) {
            SceneNet.send(p, new SceneNet.Part(token, 0, 0, "NO DIMENSION", new byte[0]));
            return;
        }
        // Refuses only when both marks are non-empty and differ; an empty mark on either side lets
        // the capture run.
        String mark = TerrainAtlas.mark();
        if (mark != null && !mark.isEmpty() && !sel.mark().isEmpty() && !mark.equals(sel.mark())) {
            SceneNet.send(p, new SceneNet.Part(token, 0, 0, "OTHER WORLD", new byte[0]));
            return;
        }
        // Clamp to build height, where the maximum is exclusive and hence the -1. A selection
        // lying wholly above or below the world leaves yhi < ylo.
        int ylo = Math.max(w.getMinBuildHeight(), sel.ymin());
        int yhi = Math.min(w.getMaxBuildHeight() - 1, sel.ymax());
        if (yhi < ylo) {
            SceneNet.send(p, new SceneNet.Part(token, 0, 0, "OUT OF WORLD", new byte[0]));
            return;
        }
        // Keep the job already underway; drop superseded waiting jobs (same region
        // re-capture) and bound the queue per player.
        java.util.ArrayDeque<Job> q = JOBS.computeIfAbsent(p.getUUID(), k -> new java.util.ArrayDeque<>());
        Job head = q.peekFirst();
        // The head is excluded so a job already underway is never dropped; waiting jobs match when
        // they have the same selection hash and the same level object.
        q.removeIf(o -> o != head && o.sel.hash() == sel.hash() && o.w == w);
        // Trims the newest waiting jobs first, so after the add the queue holds at most QUEUE
        // jobs. With a queue of 3, the last is removed and the new job takes its place.
        while (q.size() >= QUEUE) {
            q.removeLast();
        }
        // The client's token is stored so that every Part of this job echoes it.
        q.addLast(new Job(p.getUUID(), w, sel, token, ylo, yhi));
    }

    static void cancel(java.util.UUID who) {
        JOBS.remove(who);
    }

    static void tick(MinecraftServer s) {
        if (JOBS.isEmpty()) {
            return;
        }
        // An explicit iterator, so that entries for absent players or empty queues can be removed
        // while looping.
        Iterator<Map.Entry<UUID, ArrayDeque<Job>>> it = JOBS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<Job>> en = it.next();
            ServerPlayer p = s.getPlayerList().getPlayer(en.getKey());
            ArrayDeque<Job> q = en.getValue();
            if (p == null || q.isEmpty()) {
                it.remove();
                continue;
            }
            // Always work the FRONT job; finished jobs drop and the next starts.
            if (step(q.peekFirst(), p)) {
                // The next job starts on the following tick; a job never gets a second step within
                // one tick.
                q.pollFirst();
            }
        }
    }

    /** Advance one job a slice. True = done (normally or dropped on error). */
    private static boolean step(Job j, ServerPlayer p) {
        if (j.parts != null) {
            int n = 0;
            // Sends at most PARTS_PER_TICK parts; idx and total let the client put them back in
            // order and know when it has all of them.
            while (n < PARTS_PER_TICK && j.next < j.parts.size()) {
                SceneNet.send(p, new SceneNet.Part(j.token, j.next, j.parts.size(),
                        "OK", j.parts.get(j.next)));
                n++;
                j.next++;
            }
            return j.next >= j.parts.size();
        }
        if (j.packed != null) {
            if (!j.packed.isDone()) {
                return false;
            }
            // A null result comes from the IOException branch below and ends the job with PACK
            // FAILED.
            byte[] all = j.packed.getNow(null);
            if (all == null) {
                SceneNet.send(p, new SceneNet.Part(j.token, 0, 0, "PACK FAILED", new byte[0]));
                return true;
            }
            j.parts = new ArrayList<>();
            // Cuts the blob into PART-sized slices; for example, 70000 bytes give 32768, 32768 and
            // 4464.
            for (int off = 0; off < all.length; off += SceneNet.PART) {
                int n = Math.min(SceneNet.PART, all.length - off);
                byte[] b = new byte[n];
                System.arraycopy(all, off, b, 0, n);
                j.parts.add(b);
            }
            // An empty blob still yields one empty part, so the client receives total 1 and the
            // send loop can finish.
            if (j.parts.isEmpty()) {
                j.parts.add(new byte[0]);
            }
            // Returns false, so sending starts on the next tick.
            return false;
        }
        // Merge any finished offline decodes (cheap).
        Disk d;
        // Each polled Disk frees one in-flight slot before it is merged.
        while ((d = j.done.poll()) != null) {
            j.inflight--;
            merge(j, d);
        }
        // Dispatch the next chunks: live inline (budgeted), disk off-thread (bounded).
        int liveBudget = LIVE_PER_TICK;
        // The loop does not stop when the live budget is spent. Loaded chunks beyond the budget
        // are skipped and kept for later ticks, while unloaded ones may still go to disk. When the
        // in-flight cap is reached, unloaded chunks also stay queued.
        Iterator<Long> it = j.todo.iterator();
        while (it.hasNext()) {
            long k = it.next();
            int cx = ChunkPos.getX(k), cz = ChunkPos.getZ(k);
            // getChunkNow returns only an already loaded chunk, without loading or generating one;
            // null sends the column down the disk path.
            LevelChunk c = j.w.getChunkSource().getChunkNow(cx, cz);
            if (c != null) {
                if (liveBudget <= 0) {
                    continue;
                }
                liveBudget--;
                readLive(j, c);
                it.remove();
            } else if (j.inflight < DISK_INFLIGHT) {
                j.inflight++;
                startDisk(j, cx, cz);
                it.remove();
            }
        }
        // Gathering ends only when every column has been dispatched and every disk result merged.
        if (j.todo.isEmpty() && j.inflight == 0) {
            SceneBlob blob = new SceneBlob(j.sel.sx(), j.sy(), j.sel.sz(),
                    j.sel.x0(), j.ylo, j.sel.z0(),
                    j.palList.toArray(new BlockState[0]), j.cells,
                    j.live, j.disk, j.ungen, j.err, j.containers, List.copyOf(j.cards));
            // Pack OFF the server thread; stream from the next tick.
            j.packed = CompletableFuture.supplyAsync(() -> {
                try {
                    // An IOException is logged and turned into null, which step reports as PACK
                    // FAILED.
                    return blob.pack();
                } catch (IOException ex) {
                    VectorItems.LOGGER.warn("[SCENE] cannot pack: {}", ex.toString());
                    return null;
                }
            }, WORK);
        }
        return false;
    }

    // ---- LIVE read ----------------------------------------------------------------------------

    private static void readLive(Job j, LevelChunk c) {
        j.live++;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int bx = c.getPos().getMinBlockX(), bz = c.getPos().getMinBlockZ();
        // Clips the chunk's 16x16 footprint to the selection; for example, a chunk at bx=32 with
        // x0=40 reads x from 40 to 47 when x1 is at least 47.
        int xa = Math.max(bx, j.sel.x0()), xb = Math.min(bx + 15, j.sel.x1());
        int za = Math.max(bz, j.sel.z0()), zb = Math.min(bz + 15, j.sel.z1());
        for (int y = j.ylo; y <= j.yhi; ++y) {
            for (int z = za; z <= zb; ++z) {
                for (int x = xa; x <= xb; ++x) {
                    BlockState s = c.getBlockState(m.set(x, y, z));
                    // Air is skipped because the cells already hold index 0.
                    if (!s.isAir()) {
                        j.put(x, y, z, s);
                    }
                }
            }
        }
        // Only block entities inside the box count: signs become labels and randomizable
        // containers are counted.
        for (BlockEntity be : c.getBlockEntities().values()) {
            BlockPos p = be.getBlockPos();
            if (!j.inBox(p.getX(), p.getY(), p.getZ())) {
                continue;
            }
            if (be instanceof SignBlockEntity sign) {
                j.card(p.getX(), p.getY(), p.getZ(), firstLine(sign));
            } else if (be instanceof RandomizableContainerBlockEntity) {
                ++j.containers;
            }
        }
    }

    /**
     * Returns the first non-blank line of the sign's front side, read unfiltered, or an empty
     * string, which card ignores.
     */
    private static String firstLine(SignBlockEntity s) {
        for (int i = 0; i < 4; ++i) {
            String t = s.getFrontText().getMessage(i, false).getString();
            if (!t.isBlank()) {
                return t;
            }
        }
        return "";
    }

    // ---- OFFLINE read + decode (decode off the server thread) ---------------------------------

    private static void startDisk(Job j, int cx, int cz) {
        // These values are read here, from tick, and passed into decode.
        ServerLevel w = j.w;
        ChunkMap cm = w.getChunkSource().chunkMap;
        ResourceKey<net.minecraft.world.level.Level> dim = w.dimension();
        Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> gen =
                w.getChunkSource().getGenerator().getTypeNameForDataFixer();
        int ylo = j.ylo, yhi = j.yhi;
        long k = ChunkPos.asLong(cx, cz);
        // Read the stored tag, then decode it on the background thread; any failure
        // is reported as an error Disk.
        cm.read(new ChunkPos(cx, cz))
                .<Disk>thenApplyAsync(opt -> decode(cm, w, dim, gen, opt, k, ylo, yhi), WORK)
                .whenComplete((d, ex) -> j.done.add(
                        ex == null && d != null ? d : new Disk(k, (byte) 4, null, 0, List.of(), 0)));
    }

    /**
     * Decodes one stored chunk tag into a Disk. Code 3 means the chunk is missing or not fully
     * generated; code 2 carries the sections and block-entity cards.
     */
    @SuppressWarnings("unchecked")
    private static Disk decode(ChunkMap cm, ServerLevel w, ResourceKey<net.minecraft.world.level.Level> dim,
                               Optional<ResourceKey<MapCodec<? extends ChunkGenerator>>> gen,
                               Optional<CompoundTag> opt, long k, int ylo, int yhi) {
        if (opt.isEmpty()) {
            return new Disk(k, (byte) 3, null, 0, List.of(), 0);
        }
        CompoundTag nbt = opt.get();
        // Tags saved with an older data version are upgraded before they are read.
        int dv = ChunkStorage.getVersion(nbt);
        if (dv < SharedConstants.getCurrentVersion().getDataVersion().getVersion()) {
            nbt = cm.upgradeChunkTag(dim, w::getDataStorage, nbt, gen);
        }
        // An unknown status name, or a status below FULL, counts as ungenerated.
        ChunkStatus cs = ChunkStatus.byName(nbt.getString("Status"));
        if (cs == null || !cs.isOrAfter(ChunkStatus.FULL)) {
            return new Disk(k, (byte) 3, null, 0, List.of(), 0);       // proto - ungenerated
        }
        // Example: ylo=-64 and yhi=319 give minSec -4 and n 24, so a section with Y 0 lands at
        // index 4.
        int minSec = ylo >> 4;
        int n = (yhi >> 4) - minSec + 1;
        PalettedContainer<BlockState>[] secs = new PalettedContainer[n];
        ListTag list = nbt.getList("sections", 10);
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag s = list.getCompound(i);
            // Sections outside the clamped range or without block_states stay null, and merge
            // skips them.
            int si = s.getByte("Y") - minSec;
            if (si < 0 || si >= n || !s.contains("block_states", 10)) {
                continue;
            }
            // Sections that fail to parse are left null.
            secs[si] = STATES.parse(NbtOps.INSTANCE, s.getCompound("block_states"))
                    .result().orElse(null);
        }
        List<SceneBlob.Card> cards = new ArrayList<>();
        int containers = 0;
        // Block-entity positions are in world coordinates and are not checked against the box
        // here. Ids ending in "sign" keep their text, while chest, barrel and shulker_box ids
        // become kind-0 cards that merge counts as containers when they lie inside the box.
        ListTag bes = nbt.getList("block_entities", 10);
        for (int i = 0; i < bes.size(); ++i) {
            CompoundTag b = bes.getCompound(i);
            String id = b.getString("id");
            int x = b.getInt("x"), y = b.getInt("y"), z = b.getInt("z");
            if (id.endsWith("sign")) {
                String t = signText(w, b);
                cards.add(new SceneBlob.Card(x, y, z, SceneBlob.C_SIGN, t));
            } else if (id.contains("chest") || id.contains("barrel") || id.contains("shulker_box")) {
                cards.add(new SceneBlob.Card(x, y, z, (byte) 0, ""));
            }
        }
        return new Disk(k, (byte) 2, secs, minSec, cards, containers);
    }

    /** First readable line of a saved sign (raw JSON messages). Off the server thread. */
    private static String signText(ServerLevel w, CompoundTag be) {
        // Messages are read as a list of strings (tag type 8), and each is parsed as JSON text. A
        // message that fails to parse is skipped.
        ListTag msgs = be.getCompound("front_text").getList("messages", 8);
        for (int i = 0; i < msgs.size(); ++i) {
            String raw = msgs.getString(i);
            try {
                net.minecraft.network.chat.Component t = net.minecraft.network.chat.Component.Serializer
                        .fromJson(raw, w.registryAccess());
                String s = t == null ? "" : t.getString();
                if (!s.isBlank()) {
                    return s;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return "";
    }

    // ---- merge (back on the server thread, cheap) ---------------------------------------------

    private static void merge(Job j, Disk d) {
        // Code 2 merges blocks and cards, code 3 counts as ungenerated, and any other code,
        // including 4, counts as an error.
        switch (d.prov()) {
            case 2 -> {
                ++j.disk;
                int cx = ChunkPos.getX(d.k()), cz = ChunkPos.getZ(d.k());
                int bx = cx << 4, bz = cz << 4;
                int xa = Math.max(bx, j.sel.x0()), xb = Math.min(bx + 15, j.sel.x1());
                int za = Math.max(bz, j.sel.z0()), zb = Math.min(bz + 15, j.sel.z1());
                for (int y = j.ylo; y <= j.yhi; ++y) {
                    // The section index is relative to the decoded array. For example, y=-1 with
                    // minSec -4 gives index 3, and y & 15 gives local y 15.
                    int si = (y >> 4) - d.minSec();
                    if (si < 0 || si >= d.secs().length || d.secs()[si] == null) {
                        continue;
                    }
                    PalettedContainer<BlockState> pc = d.secs()[si];
                    for (int z = za; z <= zb; ++z) {
                        for (int x = xa; x <= xb; ++x) {
                            BlockState s = pc.get(x & 15, y & 15, z & 15);
                            if (!s.isAir()) {
                                j.put(x, y, z, s);
                            }
                        }
                    }
                }
                // Sign cards go through card, which applies the box check and the label cap; other
                // cards are counted as containers only when inside the box.
                for (SceneBlob.Card c : d.cards()) {
                    if (c.kind() == SceneBlob.C_SIGN) {
                        j.card(c.x(), c.y(), c.z(), c.text());
                    } else if (j.inBox(c.x(), c.y(), c.z())) {
                        ++j.containers;
                    }
                }
            }
            case 3 -> ++j.ungen;
            default -> ++j.err;
        }
    }
}
