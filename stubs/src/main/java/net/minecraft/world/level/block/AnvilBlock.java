// Stand-in for net.minecraft.world.level.block.AnvilBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AnvilBlock extends Block {
    public AnvilBlock(BlockBehaviour.Properties p) { super(p); }
}
