// Stand-in for net.minecraft.core.particles.SimpleParticleType: holds only what vectoritems calls.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
