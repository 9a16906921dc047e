// Stand-in for net.minecraft.stats.Stat: holds only what vectoritems calls.
package net.minecraft.stats;

public record Stat<T>(String type, T value) {
}
