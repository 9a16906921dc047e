// Stand-in for net.minecraft.world.level.block.SoundType: holds only what vectoritems calls.
package net.minecraft.world.level.block;

/**
 * Has no sound events, unlike the real class.
 */
public record SoundType(String name, float volume, float pitch) {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType("grass", 1.0F, 1.0F);
}
