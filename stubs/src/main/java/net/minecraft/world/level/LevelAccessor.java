// Stand-in for net.minecraft.world.level.LevelAccessor: holds only what vectoritems calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
