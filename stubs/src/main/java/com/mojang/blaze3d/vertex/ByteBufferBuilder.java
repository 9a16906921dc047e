// Stand-in for com.mojang.blaze3d.vertex.ByteBufferBuilder: holds only what vectoritems calls.
package com.mojang.blaze3d.vertex;

/** Backing memory for builders; the stand-in keeps vertices on the heap, so this only tracks its capacity. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public int capacity() { return capacity; }
    @Override public void close() { closed = true; }
}
