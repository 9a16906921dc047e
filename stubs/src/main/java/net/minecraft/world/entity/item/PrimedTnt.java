// Stand-in for net.minecraft.world.entity.item.PrimedTnt: holds only what vectoritems calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Lit TNT; the stand-in has no explosions, so when the fuse runs out it is simply gone. */
public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }


    @Override public void tick() {
        super.tick();
        if (--fuse <= 0) discard();
    }
}
