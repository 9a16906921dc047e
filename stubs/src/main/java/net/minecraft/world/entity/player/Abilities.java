// Stand-in for net.minecraft.world.entity.player.Abilities: holds only what vectoritems calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
