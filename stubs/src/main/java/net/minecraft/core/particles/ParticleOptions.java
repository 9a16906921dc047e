// Stand-in for net.minecraft.core.particles.ParticleOptions: holds only what vectoritems calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    String name();
}
