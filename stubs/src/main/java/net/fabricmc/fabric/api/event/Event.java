// Stand-in for net.fabricmc.fabric.api.event.Event: holds only what vectoritems calls.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

/** Listeners of one callback type; the invoker calls them in registration order. Late registrations count from the next call. */
public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] handlers;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type; this.invokerFactory = invokerFactory;
        this.handlers = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(handlers);
    }

    public T invoker() { return invoker; }

    public synchronized void register(T listener) {
        T[] next = java.util.Arrays.copyOf(handlers, handlers.length + 1);
        next[handlers.length] = listener;
        handlers = next;
        invoker = invokerFactory.apply(next);
    }

    public synchronized int listenerCount() { return handlers.length; }
    public Class<? super T> type() { return type; }
}
