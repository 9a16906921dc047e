// Stand-in for net.minecraft.world.level.block.StainedGlassPaneBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class StainedGlassPaneBlock extends IronBarsBlock {
    private final DyeColor color;

    public StainedGlassPaneBlock(DyeColor color, BlockBehaviour.Properties p) { super(p); this.color = color; }

    public DyeColor getColor() { return color; }
}
