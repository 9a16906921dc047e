// Stand-in for net.minecraft.world.level.block.TransparentBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Glass-like: faces against the same block are not drawn. */
public class TransparentBlock extends Block {
    public TransparentBlock(BlockBehaviour.Properties p) { super(p); }

    @Override protected boolean skipRendering(BlockState s, BlockState n, Direction d) { return n.is(this); }
}
