// Stand-in for com.mojang.serialization.DynamicOps: holds only what vectoritems calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** How a codec reads and writes one serialised form (e.g. NBT). */
public interface DynamicOps<T> {
    T createString(String s);
    DataResult<String> getStringValue(T input);
    T createInt(int i);
    DataResult<Number> getNumberValue(T input);
    T createList(List<T> values);
    DataResult<List<T>> getList(T input);
    T createMap(Map<String, T> values);
    DataResult<T> get(T input, String key);
}
