// Stand-in for net.minecraft.core.component.DataComponents: holds only what vectoritems calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.Unbreakable;

public final class DataComponents {
    private DataComponents() {}

    /**
     * Unregistered here, unlike the game's registered component types.
     */
    public static final DataComponentType<Unbreakable> UNBREAKABLE = new DataComponentType<>("minecraft:unbreakable");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
}
