// Stand-in for net.minecraft.network.protocol.Packet: holds only what vectoritems calls.
package net.minecraft.network.protocol;

/** A message for a listener of type {@code T}. */
public interface Packet<T> {
    void handle(T listener);
}
