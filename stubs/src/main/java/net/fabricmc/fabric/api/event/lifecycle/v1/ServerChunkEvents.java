// Stand-in for net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents: holds only what vectoritems calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    private ServerChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            ls -> (w, c) -> { for (Load l : ls) l.onChunkLoad(w, c); });
    public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            ls -> (w, c) -> { for (Unload l : ls) l.onChunkUnload(w, c); });

    @FunctionalInterface public interface Load { void onChunkLoad(ServerLevel level, LevelChunk chunk); }
    @FunctionalInterface public interface Unload { void onChunkUnload(ServerLevel level, LevelChunk chunk); }
}
