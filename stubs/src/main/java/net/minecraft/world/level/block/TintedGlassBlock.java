// Stand-in for net.minecraft.world.level.block.TintedGlassBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TintedGlassBlock extends TransparentBlock {
    public TintedGlassBlock(BlockBehaviour.Properties p) { super(p); }
}
