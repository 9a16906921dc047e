/*
 * Keeps each player's client up to date on storage blocks near them. The server tick handler
 * sweeps each player once every INTERVAL ticks, spreading players across different ticks. A sweep
 * builds a summary for each block entity in range that is in an already loaded chunk. It compares
 * each summary's stamp with the stamp last sent to that player, kept in the static SEEN map under
 * the player's UUID. Only changed summaries and vanished positions are sent, split into Batch
 * payloads. A player's SEEN entry is dropped when they disconnect.
 */
package technologies.next.items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Server-to-client storage feed: every {@link #INTERVAL} ticks it sweeps the
 * loaded chunks around each player and sends compact {@link StorageSummary}s,
 * only for the positions whose summary stamp changed since that player last
 * received them. Per-player memory of what the client holds dies with the
 * connection.
 */
public final class StorageSync {
    /** block radius around each player to sweep */
    public static final int RADIUS = 24;
    /** sweep every N ticks (20 = once a second) */
    public static final int INTERVAL = 20;
    /** summaries per packet */
    private static final int BATCH = 96;

    private StorageSync() {}

    /**
     * reset is set when the player's memory was just cleared; up holds changed summaries; gone
     * holds removed positions as BlockPos.asLong values.
     */
    public record Batch(boolean reset, List<StorageSummary> up, long[] gone)
            implements CustomPacketPayload {
        public static final Type<Batch> ID = new Type<>(
                ResourceLocation.fromNamespaceAndPath("vectoritems", "storage_summary"));
        public static final StreamCodec<FriendlyByteBuf, Batch> CODEC = StreamCodec.ofMember(
                (p, buf) -> {
                    buf.writeBoolean(p.reset());
                    buf.writeVarInt(p.up().size());
                    for (StorageSummary s : p.up()) s.write(buf);
                    buf.writeVarInt(p.gone().length);
                    for (long g : p.gone()) buf.writeLong(g);
                },
                buf -> {
                    boolean reset = buf.readBoolean();
                    // Clamps the declared count before allocating the list, so a huge varint
                    // cannot size the allocation.
                    int n = Math.min(4096, buf.readVarInt());
                    List<StorageSummary> up = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) up.add(StorageSummary.read(buf));
                    int m = Math.min(65536, buf.readVarInt());
                    long[] gone = new long[m];
                    for (int i = 0; i < m; i++) gone[i] = buf.readLong();
                    return new Batch(reset, up, gone);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * dim is null until the first sweep, so the first sweep always takes the reset branch.
     */
    private static final class Seen {
        Object dim;
        /** pos -> last sent stamp */
        final Map<Long, Integer> sent = new HashMap<>();
    }

    private static final Map<UUID, Seen> SEEN = new HashMap<>();

    public static void register() {
        PayloadTypeRegistry.playS2C().register(Batch.ID, Batch.CODEC);
        ServerTickEvents.END_SERVER_TICK.register(StorageSync::tick);
        ServerPlayConnectionEvents.DISCONNECT.register(
                (h, srv) -> srv.execute(() -> SEEN.remove(h.player.getUUID())));
    }

    private static void tick(MinecraftServer srv) {
        int t = srv.getTickCount();
        int i = 0;
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            // Each player's list index offsets the tick. At t=40 player 0 sweeps, and player 1
            // sweeps at t=39, when 39+1 is a multiple of 20.
            if ((t + i++) % INTERVAL != 0) continue;
            if (!ServerPlayNetworking.canSend(p, Batch.ID)) continue; // client without the feature
            try {
                sweep(p);
            } catch (Throwable e) {
                VectorItems.LOGGER.warn("[STORAGE] sync skipped for {}: {}",
                        p.getName().getString(), e.toString());
            }
        }
    }

    private static void sweep(ServerPlayer p) {
        ServerLevel w = p.serverLevel();
        Seen seen = SEEN.computeIfAbsent(p.getUUID(), k -> new Seen());
        boolean reset = false;
        // A dimension change wipes the sent stamps, so every summary in range is resent with reset
        // set.
        if (seen.dim != w.dimension()) {
            seen.dim = w.dimension();
            seen.sent.clear();
            reset = true;
        }

        BlockPos at = p.blockPosition();
        // Shifting right by 4 floors toward negative infinity. For x=-5 this gives chunks
        // (-29>>4)=-2 through (19>>4)=1.
        int cx0 = (at.getX() - RADIUS) >> 4, cx1 = (at.getX() + RADIUS) >> 4;
        int cz0 = (at.getZ() - RADIUS) >> 4, cz1 = (at.getZ() + RADIUS) >> 4;
        double r2 = (double) RADIUS * RADIUS;

        Map<Long, StorageSummary> now = new HashMap<>();
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // With load set to false, only chunks already loaded at FULL status come back, so
                // a sweep never loads or generates chunks.
                if (!(w.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) instanceof LevelChunk ch)) continue;
                // Iterates a copy, so changes to the chunk's block-entity map during the loop
                // cannot disturb it.
                for (BlockEntity be : new ArrayList<>(ch.getBlockEntities().values())) {
                    if (be.isRemoved()) continue;
                    // Keeps a sphere, not the chunk square: a position must be within 24 blocks,
                    // so its squared distance is at most 576.
                    if (be.getBlockPos().distSqr(at) > r2) continue;
                    StorageSummary s = StorageSummary.of(w, be);
                    if (s != null) now.put(s.pos().asLong(), s);
                }
            }
        }

        List<StorageSummary> up = new ArrayList<>();
        for (StorageSummary s : now.values()) {
            int h = s.stamp();
            Integer old = seen.sent.get(s.pos().asLong());
            if (old != null && old == h) continue; // client already has this exact state
            up.add(s);
            seen.sent.put(s.pos().asLong(), h);
        }
        List<Long> gone = new ArrayList<>();
        // Positions missing from this sweep are forgotten and reported as gone. This covers
        // positions now out of range, in unloaded chunks, or returning a null summary.
        seen.sent.keySet().removeIf(pos -> {
            if (!now.containsKey(pos)) {
                gone.add(pos);
                return true;
            }
            return false;
        });

        // With reset set, a batch is sent even when empty, so the client learns of the dimension
        // change.
        if (!reset && up.isEmpty() && gone.isEmpty()) return; // nothing changed, send nothing
        long[] g = gone.stream().mapToLong(Long::longValue).toArray();
        // removed positions ride the first batch of the sweep
        if (up.size() <= BATCH) {
            ServerPlayNetworking.send(p, new Batch(reset, up, g));
            return;
        }
        // For 200 summaries this sends batches of 96, 96 and 8. Only the first carries reset and
        // the gone positions.
        for (int k = 0; k < up.size(); k += BATCH) {
            boolean first = k == 0;
            ServerPlayNetworking.send(p, new Batch(first && reset,
                    up.subList(k, Math.min(up.size(), k + BATCH)),
                    first ? g : new long[0]));
        }
    }
}
