// Stand-in for net.minecraft.core.IdMap: holds only what vectoritems calls.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;
    int getId(T value);
    T byId(int id);
    int size();
}
