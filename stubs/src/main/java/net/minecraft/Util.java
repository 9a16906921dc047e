// Stand-in for net.minecraft.Util: holds only what vectoritems calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    /**
     * Two threads; the game's pool scales with processors.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
