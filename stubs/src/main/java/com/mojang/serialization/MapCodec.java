// Stand-in for com.mojang.serialization.MapCodec: holds only what vectoritems calls.
package com.mojang.serialization;

import java.util.function.Function;

/** The codec a block type hands out: here it rebuilds a value from the settings it was made with. */
public final class MapCodec<A> {
    private final Function<Object, ? extends A> factory;

    private MapCodec(Function<Object, ? extends A> factory) { this.factory = factory; }

    @SuppressWarnings("unchecked")
    public static <S, A> MapCodec<A> of(Function<S, ? extends A> factory) {
        return new MapCodec<>(s -> factory.apply((S) s));
    }
    public A decode(Object settings) { return factory.apply(settings); }
}
