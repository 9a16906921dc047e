// Stand-in for net.minecraft.core.MappedRegistry: holds only what vectoritems calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final ResourceLocation defaultKey;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    /** A registry whose unknown lookups answer the entry under {@code defaultKey} (the game's defaulted registries). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key; this.defaultKey = defaultKey;
    }

    /**
     * Registration never closes here, unlike the game's registry, which is frozen after loading
     * and then refuses new entries.
     */
    @Override public synchronized Holder.Reference<T> registerEntry(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        @SuppressWarnings({"unchecked", "rawtypes"})
        Holder.Reference<T> h = new Holder.Reference<>(ResourceKey.create((ResourceKey) key, id), value);
        byLocation.put(id, h);
        byValue.put(value, h);
        ids.put(value, byId.size());
        byId.add(value);
        return h;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().location() : defaultKey;
    }
    @Override public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }
    @Override public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> h = byLocation.get(id);
        if (h == null && defaultKey != null) h = byLocation.get(defaultKey);
        return h == null ? null : h.value();
    }
    @Override public synchronized Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value);
    }
    @Override public synchronized Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }
    @Override public synchronized boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public synchronized Set<ResourceLocation> keySet() { return Set.copyOf(byLocation.keySet()); }
    /**
     * An unknown value gives DEFAULT even when defaultKey is set, unlike the game's defaulted
     * registry, which answers the default entry's id.
     */
    @Override public synchronized int getId(T value) { Integer i = ids.get(value); return i == null ? DEFAULT : i; }
    @Override public synchronized T byId(int id) {
        if (id >= 0 && id < byId.size()) return byId.get(id);
        return defaultKey == null ? null : get(defaultKey);
    }
    @Override public synchronized int size() { return byId.size(); }
    @Override public synchronized Iterator<T> iterator() { return new ArrayList<>(byId).iterator(); }
}
