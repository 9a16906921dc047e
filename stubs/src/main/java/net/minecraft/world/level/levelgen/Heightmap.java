// Stand-in for net.minecraft.world.level.levelgen.Heightmap: holds only what vectoritems calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    /** Which blocks count for a column's height. */
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        /**
         * Uses the collision shape; Minecraft asks whether the state blocks motion.
         */
        MOTION_BLOCKING(s -> !s.getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, net.minecraft.core.BlockPos.ZERO).isEmpty() || !s.getFluidState().isEmpty()),
        OCEAN_FLOOR(s -> !s.getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, net.minecraft.core.BlockPos.ZERO).isEmpty());

        private final Predicate<BlockState> opaque;
        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }
        public boolean isOpaque(BlockState s) { return opaque.test(s); }
    }
}
