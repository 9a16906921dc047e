// Stand-in for net.minecraft.world.level.block.StainedGlassBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class StainedGlassBlock extends TransparentBlock {
    private final DyeColor color;

    public StainedGlassBlock(DyeColor color, BlockBehaviour.Properties p) { super(p); this.color = color; }

    public DyeColor getColor() { return color; }
}
