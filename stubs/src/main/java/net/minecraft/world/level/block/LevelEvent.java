// Stand-in for net.minecraft.world.level.block.LevelEvent: holds only what vectoritems calls.
package net.minecraft.world.level.block;

public final class LevelEvent {
    private LevelEvent() {}

    public static final int SOUND_EXTINGUISH_FIRE = 1009;
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
}
