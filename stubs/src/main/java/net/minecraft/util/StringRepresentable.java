// Stand-in for net.minecraft.util.StringRepresentable: holds only what vectoritems calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
