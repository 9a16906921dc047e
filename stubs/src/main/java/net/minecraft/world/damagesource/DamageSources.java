// Stand-in for net.minecraft.world.damagesource.DamageSources: holds only what vectoritems calls.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource magic = new DamageSource("magic"), generic = new DamageSource("generic");

    public DamageSource magic() { return magic; }
    public DamageSource generic() { return generic; }
}
