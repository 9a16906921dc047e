// Stand-in for com.mojang.serialization.Codec: holds only what vectoritems calls.
package com.mojang.serialization;

/** Two-way conversion between a value and a serialised form. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
}
