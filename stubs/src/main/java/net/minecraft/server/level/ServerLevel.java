// Stand-in for net.minecraft.server.level.ServerLevel: holds only what vectoritems calls.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerStatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, File dataFolder) {
        super(dimension, false, server.getGameRules());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return chunkSource.getChunk(x, z, status, load); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }
    @Override public net.minecraft.core.RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    @Override public List<ServerPlayer> players() { return players; }
    public void addPlayer(ServerPlayer p) { players.add(p); addFreshEntity(p); }
    public void removePlayerImmediately(ServerPlayer p) { players.remove(p); removeEntity(p); }

    @Override public void onChunkLoaded(LevelChunk c) { super.onChunkLoaded(c); ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, c); }
    @Override public void onChunkUnloading(LevelChunk c) { super.onChunkUnloading(c); ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this, c); }

    /** Queues the block (and its block entity data) for the clients; sent at the end of the tick. */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        synchronized (changed) { changed.add(pos.immutable()); }
    }

    /** One game tick of this dimension: time, block entities, entities (the server sends the changes after its tick). */
    public void tick() {
        gameTime++;
        // Day time advances on every tick here, but the game advances it only while the
        // doDaylightCycle rule is on.
        dayTime++;
        tickBlockEntitiesAndEntities();
    }

    /** Sends every changed block (and its block entity's update packet) to each player that has the chunk,
     *  then the time, the entities in tracking range, and the player's own state. */
    public void broadcastChanges() {
        broadcastBlocks();
        for (ServerPlayer pl : players) {
            // Time goes to each player on every call here, but the game sends it once every 20
            // ticks.
            pl.connection.send(new ClientboundSetTimePacket(gameTime, dayTime, raining, thundering));
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            for (net.minecraft.world.entity.Entity e : getAllEntities()) {
                if (e instanceof ServerPlayer || e.isRemoved()) continue;
                double range = e.getType().clientTrackingRange() * 16.0;
                if (e.distanceToSqr(pl) > range * range) continue;
                seen.add(e.getId());
                // Each entity in range is sent with its full saved NBT on every call, where the
                // game sends spawn packets and then only changes.
                pl.connection.send(new ClientboundEntityPacket(e.getId(), net.minecraft.world.entity.EntityType.getKey(e.getType()),
                        e.getUUID(), e.saveWithoutId(new net.minecraft.nbt.CompoundTag())));
            }
            List<Integer> gone = new ArrayList<>(pl.trackedEntities());
            gone.removeAll(seen);
            if (!gone.isEmpty()) pl.connection.send(new ClientboundRemoveEntitiesPacket(gone));
            pl.trackedEntities().clear();
            pl.trackedEntities().addAll(seen);
            pl.connection.send(new ClientboundPlayerStatePacket(pl.saveWithoutId(new net.minecraft.nbt.CompoundTag())));
        }
    }

    private void broadcastBlocks() {
        List<BlockPos> out;
        synchronized (changed) { out = new ArrayList<>(changed); changed.clear(); }
        for (BlockPos p : out) {
            BlockState s = getBlockState(p);
            BlockEntity be = getBlockEntity(p);
            var bePacket = be == null ? null : be.getUpdatePacket();
            for (ServerPlayer pl : players) {
                if (!pl.isChunkSent(new ChunkPos(p))) continue;
                pl.connection.send(new ClientboundBlockUpdatePacket(p, s));
                if (bePacket != null) pl.connection.send(bePacket);
            }
        }
    }
}
