// Stand-in for net.minecraft.client.multiplayer.ClientLevel: holds only what vectoritems calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's copy of a dimension, filled from the server's packets. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true, new GameRules());
        this.connection = connection;
    }

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }
    @Override public List<AbstractClientPlayer> players() { return players; }
    @Override public RecipeManager getRecipeManager() { return connection.getRecipeManager(); }
    @Override public net.minecraft.core.RegistryAccess registryAccess() { return connection.registryAccess(); }
    /**
     * Does nothing here, while the game marks the affected chunk sections for re-rendering.
     */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void addPlayer(AbstractClientPlayer p) { players.add(p); addFreshEntity(p); }

    @Override public void onChunkLoaded(LevelChunk c) { super.onChunkLoaded(c); ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, c); }
    @Override public void onChunkUnloading(LevelChunk c) { super.onChunkUnloading(c); ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this, c); }

    public void setTime(long gameTime, long dayTime) { this.gameTime = gameTime; this.dayTime = dayTime; }

    /** One client tick: block-entity tickers (the client ones) and the entities. */
    public void tick() { tickBlockEntitiesAndEntities(); }
}
