// Stand-in for net.minecraft.core.Position: holds only what vectoritems calls.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
