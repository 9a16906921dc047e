// Stand-in for net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    private ClientChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            ls -> (w, c) -> { for (Load l : ls) l.onChunkLoad(w, c); });
    public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            ls -> (w, c) -> { for (Unload l : ls) l.onChunkUnload(w, c); });

    @FunctionalInterface public interface Load { void onChunkLoad(ClientLevel level, LevelChunk chunk); }
    @FunctionalInterface public interface Unload { void onChunkUnload(ClientLevel level, LevelChunk chunk); }
}
