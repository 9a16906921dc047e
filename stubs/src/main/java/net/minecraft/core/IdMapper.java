// Stand-in for net.minecraft.core.IdMapper: holds only what vectoritems calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        // Adding a value again is ignored here, unlike the game, which gives it the next id as
        // well, so getId answers the newer id.
        if (ids.containsKey(value)) return;
        ids.put(value, byId.size());
        byId.add(value);
    }
    @Override public synchronized int getId(T value) { Integer i = ids.get(value); return i == null ? DEFAULT : i; }
    @Override public synchronized T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    @Override public synchronized int size() { return byId.size(); }
    @Override public synchronized Iterator<T> iterator() { return new ArrayList<>(byId).iterator(); }
}
