// Stand-in for net.minecraft.world.level.ItemLike: holds only what vectoritems calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
