// Stand-in for net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup: holds only what vectoritems calls.
package net.fabricmc.fabric.api.itemgroup.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricItemGroup {
    private FabricItemGroup() {}

    public static CreativeModeTab.Builder builder() { return new CreativeModeTab.Builder(); }
}
