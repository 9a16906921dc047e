// Stand-in for net.minecraft.world.damagesource.DamageSource: holds only what vectoritems calls.
package net.minecraft.world.damagesource;

public record DamageSource(String msgId) {
}
