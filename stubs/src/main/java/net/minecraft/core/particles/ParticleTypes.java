// Stand-in for net.minecraft.core.particles.ParticleTypes: holds only what vectoritems calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
}
