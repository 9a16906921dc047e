/*
 * Builds one shared executor whose single minimum-priority daemon worker runs queued scan tasks
 * one at a time and never keeps the JVM alive.
 */
package technologies.next.items.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared single-thread, low-priority daemon executor for background scan work.
 */
public final class Async {
    private Async() {}

    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vector-items-scan");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    public static ExecutorService pool() { return POOL; }
}
