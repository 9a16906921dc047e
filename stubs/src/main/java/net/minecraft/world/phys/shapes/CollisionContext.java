// Stand-in for net.minecraft.world.phys.shapes.CollisionContext: holds only what vectoritems calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who asks for a shape: an entity, or nobody in particular. */
public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    Entity entity();

    static CollisionContext empty() { return EMPTY; }
    static CollisionContext of(Entity e) { return () -> e; }
}
