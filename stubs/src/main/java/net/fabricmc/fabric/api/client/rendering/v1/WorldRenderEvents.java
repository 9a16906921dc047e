// Stand-in for net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class,
            ls -> ctx -> { for (AfterEntities l : ls) l.afterEntities(ctx); });

    @FunctionalInterface public interface AfterEntities { void afterEntities(WorldRenderContext context); }
}
