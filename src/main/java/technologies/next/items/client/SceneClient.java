package technologies.next.items.client;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import technologies.next.items.SceneBlob;
import technologies.next.items.SceneNet;
import technologies.next.items.SceneSelection;
import technologies.next.items.VectorItems;

/**
 * Client side of the scene projector.
 *
 * <p>A {@link Entry} per (block, selection) is requested from the server in fragments, reassembled
 * and unpacked off-thread, then kept until it is refreshed or the client disconnects.
 */
public final class SceneClient {
    /** Re-ask only after this much wall time (ms). */
    static final long WAIT_MS = 30_000;

    /**
     * Static holder only; all state lives in the two maps below.
     */
    private SceneClient() {}

    /** One fetch of a selection's volume. */
    public static final class Entry {
        public final SceneSelection sel;
        /** The unpacked volume, or {@code null} while receiving. */
        public volatile SceneBlob blob;
        /** Server note when the request cannot be served. */
        public volatile String note = "";
        /** Bumped on every apply so caches can rebuild without comparing the whole volume. */
        public volatile int rev;

        /**
         * Matches replies to this entry; replaced on every ask so fragments from an earlier
         * request are dropped.
         */
        int token;
        long asked;
        byte[][] parts;
        int got;
        boolean waiting;

        Entry(SceneSelection sel) {
            this.sel = sel;
        }

        public float progress() {
            if (blob != null && !waiting) return 1f;
            return parts == null || parts.length == 0 ? 0f : (float) got / parts.length;
        }

        public boolean waiting() { return waiting; }
        public long age() { return Util.getMillis() - asked; }
    }

    private static final Map<String, Entry> BY_KEY = new HashMap<>();
    private static final Map<Integer, Entry> BY_TOKEN = new HashMap<>();
    private static int nextToken = 1;

    private static String key(BlockPos pos, SceneSelection sel) {
        return pos.asLong() + ":" + sel.hash();
    }

    /**
     * The entry for this projector's current selection, created and requested on demand.
     * {@code refreshMs} > 0 re-asks once an old volume has aged that long (0 = keep forever).
     */
    public static Entry get(BlockPos pos, SceneSelection sel, long refreshMs) {
        Entry e = BY_KEY.computeIfAbsent(key(pos, sel), k -> new Entry(sel));
        // Without a volume, ask when idle with no note, or when a request has run past WAIT_MS.
        // With one, re-ask only if refreshing is on, the volume is older than refreshMs, and no
        // request is in flight unless it is older than WAIT_MS.
        boolean stale = e.blob == null ? ((!e.waiting && e.note.isEmpty()) || e.age() > WAIT_MS)
                : ((!e.waiting || e.age() > WAIT_MS) && refreshMs > 0 && e.age() > refreshMs);
        if (stale) ask(pos, e);
        return e;
    }

    private static void ask(BlockPos pos, Entry e) {
        if (!ClientPlayNetworking.canSend(SceneNet.Want.ID)) {
            e.note = "SERVER WITHOUT VECTOR ITEMS";
            return;
        }
        // Unregister the previous token first, so late fragments of the superseded request find no
        // entry.
        BY_TOKEN.remove(e.token);
        e.token = nextToken++;
        e.asked = Util.getMillis();
        e.parts = null;
        e.got = 0;
        e.waiting = true;
        BY_TOKEN.put(e.token, e);
        ClientPlayNetworking.send(new SceneNet.Want(pos, e.sel, e.token));
    }

    /** Handle one fragment; the whole volume unpacks off-thread once the last one lands. */
    public static void onPart(SceneNet.Part p) {
        Entry e = BY_TOKEN.get(p.token());
        if (e == null) return;
        if (p.total() <= 0) { // request refused
            e.note = p.note();
            e.waiting = false;
            BY_TOKEN.remove(p.token());
            return;
        }
        // More than 1024 fragments is refused rather than buffered.
        if (p.total() > 1024) {
            e.note = "TOO LARGE";
            e.waiting = false;
            BY_TOKEN.remove(p.token());
            return;
        }
        // A different total means a new transfer, so any half-filled buffer restarts.
        if (e.parts == null || e.parts.length != p.total()) {
            e.parts = new byte[p.total()][];
            e.got = 0;
        }
        // Out-of-range or repeated indices are ignored, so got counts distinct fragments only.
        if (p.idx() < 0 || p.idx() >= e.parts.length || e.parts[p.idx()] != null) return;
        e.parts[p.idx()] = p.blob();
        e.got++;
        if (e.got < e.parts.length) return;
        // Unregistered before unpacking, so duplicate trailing fragments cannot trigger a second
        // unpack.
        BY_TOKEN.remove(p.token());

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : e.parts) all.writeBytes(b);
        e.parts = null;
        byte[] raw = all.toByteArray();
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return SceneBlob.unpack(raw); // never on the render thread
                    } catch (Exception ex) {
                        VectorItems.LOGGER.warn("[SCENE] cannot unpack: {}", ex.toString());
                        return null;
                    }
                }, Util.backgroundExecutor())
                .thenAcceptAsync(b -> {
                    if (b != null) {
                        e.blob = b;
                        e.note = "";
                        e.rev++;
                    } else e.note = "UNREADABLE";
                    e.waiting = false;
                }, Minecraft.getInstance());
    }

    /** Disconnect: nothing survives. */
    public static void onDisconnect() {
        BY_KEY.clear();
        BY_TOKEN.clear();
        SceneProjection.clearAll();
    }
}
