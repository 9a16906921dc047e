// Stand-in for net.minecraft.world.level.block.BonemealableBlock: holds only what vectoritems calls.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
