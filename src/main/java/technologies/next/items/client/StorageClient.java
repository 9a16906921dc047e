/*
 * Keeps a client-side cache of storage summaries keyed by packed block position, filled from
 * StorageSync batches and cleared on join and on disconnect. Received batches are applied on the
 * client thread through execute. Every tenth client tick it searches loaded chunks near the player
 * for a lit holo console. visible() combines that flag, an optional HUD state read by reflection,
 * and worn scan goggles. init must run once to register these hooks and to route
 * HoloSignBlockEntity.CLIENT_VIEW to the cache.
 */
package technologies.next.items.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.chunk.LevelChunk;

import technologies.next.items.HoloConsoleBlock;
import technologies.next.items.HoloConsoleBlockEntity;
import technologies.next.items.HoloSignBlockEntity;
import technologies.next.items.StorageSummary;
import technologies.next.items.StorageSync;
import technologies.next.items.VectorItems;

public final class StorageClient {

    /**
     * Radius in blocks, used twice: rounded up to 24 for the chunk range, and squared to 576 for
     * the distance test.
     */
    public static final double CONSOLE_R = 24.0;

    /**
     * Keyed by BlockPos.asLong. all() hands out the live values view, not a copy.
     */
    private static final Map<Long, StorageSummary> CACHE = new HashMap<>();
    private static boolean consoleNear;
    /**
     * Counts only ticks that have both a level and a player, so the scan cadence pauses while out
     * of a world.
     */
    private static int scanTick;

    private StorageClient() {}

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(StorageSync.Batch.ID,
                (payload, ctx) -> ctx.client().execute(() -> accept(payload)));
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> CACHE.clear());
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> CACHE.clear());
        ClientTickEvents.END_CLIENT_TICK.register(StorageClient::tick);
        // Hologram signs look summaries up through this lambda and get null for positions the
        // server has not sent.
        HoloSignBlockEntity.CLIENT_VIEW = p -> CACHE.get(p.asLong());
    }

    /**
     * Applies in order: reset, then removals, then updates. A position listed both in gone and in
     * up therefore ends up cached.
     */
    private static void accept(StorageSync.Batch b) {
        if (b.reset()) CACHE.clear();
        for (long k : b.gone()) CACHE.remove(k);
        for (StorageSummary s : b.up()) CACHE.put(s.pos().asLong(), s);
    }

    public static StorageSummary get(BlockPos p) {
        return CACHE.get(p.asLong());
    }

    public static Collection<StorageSummary> all() {
        return CACHE.values();
    }


    /**
     * Returns false with no player, whatever the console flag holds.
     */
    public static boolean visible() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        return consoleNear || hudOnline()
                || mc.player.getItemBySlot(EquipmentSlot.HEAD).is(VectorItems.SCAN_GOGGLES);
    }

    private static void tick(Minecraft mc) {
        // Resetting here keeps a stale true from surviving a world exit.
        if (mc.level == null || mc.player == null) {
            consoleNear = false;
            return;
        }
        // Pre-increment makes the scan run on the 10th, 20th and later counted ticks.
        if (++scanTick % 10 != 0) return;
        BlockPos pc = mc.player.blockPosition();
        // The chunk range comes from arithmetic shifts, which floor negatives too. For example,
        // player x=100 gives (76>>4)=4 through (124>>4)=7, so four chunk columns.
        int r = (int) Math.ceil(CONSOLE_R);
        boolean found = false;
        scan:
        for (int cx = (pc.getX() - r) >> 4; cx <= (pc.getX() + r) >> 4 && !found; cx++) {
            for (int cz = (pc.getZ() - r) >> 4; cz <= (pc.getZ() + r) >> 4 && !found; cz++) {
                // getChunkNow returns null for chunks not loaded on the client, and those are
                // skipped.
                LevelChunk ch = mc.level.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) continue;
                for (var be : ch.getBlockEntities().values()) {
                    // Requires the entity type, the block, and LIT to all agree, and the squared
                    // block distance to be at most 576.
                    if (be instanceof HoloConsoleBlockEntity
                            && be.getBlockState().getBlock() instanceof HoloConsoleBlock
                            && be.getBlockState().getValue(HoloConsoleBlock.LIT)
                            && be.getBlockPos().distSqr(pc) <= CONSOLE_R * CONSOLE_R) {
                        found = true;
                        break scan;
                    }
                }
            }
        }
        consoleNear = found;
    }

    /**
     * Reflection handles, probed once. At most one is set: the method is preferred and the field
     * is the fallback.
     */
    private static Method hudMethod;
    private static Field hudField;
    private static boolean hudTried;

    /**
     * The first call probes the optional HUD, only if that mod is loaded. Later calls reuse the
     * handles. If a read throws, both handles are dropped and hudTried stays true, so every later
     * call returns false without probing again.
     */
    static boolean hudOnline() {
        if (!hudTried) {
            hudTried = true;
            if (FabricLoader.getInstance().isModLoaded("vectorhud")) {
                try {
                    Class<?> hc = Class.forName("technologies.next.client.SuperiorHud");
                    try {
                        Method m = hc.getMethod("isOnline");
                        // invoke(null) and the Boolean cast below need a static method returning
                        // primitive boolean.
                        if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == boolean.class) {
                            hudMethod = m;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                    if (hudMethod == null) {
                        // A missing field throws NoSuchFieldException, which the outer catch logs
                        // once.
                        Field f = hc.getDeclaredField("online");
                        f.setAccessible(true);
                        hudField = f;
                    }
                } catch (Throwable t) {
                    VectorItems.LOGGER.info("[STORAGE] VECTOR HUD present but its state is not readable: {}",
                            t.toString());
                }
            }
        }
        try {
            if (hudMethod != null) return (Boolean) hudMethod.invoke(null);
            // getBoolean(null) only succeeds on a static field. Otherwise it throws and the catch
            // below clears the handles.
            if (hudField != null) return hudField.getBoolean(null);
        } catch (Throwable t) {
            hudMethod = null;
            hudField = null;
        }
        return false;
    }
}
