// Stand-in for net.minecraft.world.level.BaseSpawner: holds only what vectoritems calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** What a spawner makes: one entity type, shown as a display entity. */
public class BaseSpawner {
    private EntityType<?> type;
    private Entity displayEntity;

    public Entity getOrCreateDisplayEntity(Level level, BlockPos pos) {
        if (displayEntity == null && type != null) displayEntity = type.create(level);
        return displayEntity;
    }
}
