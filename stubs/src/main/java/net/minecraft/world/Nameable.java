// Stand-in for net.minecraft.world.Nameable: holds only what vectoritems calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    Component getName();
    default boolean hasCustomName() { return getCustomName() != null; }
    default Component getCustomName() { return null; }
    default Component getDisplayName() { return getName(); }
}
