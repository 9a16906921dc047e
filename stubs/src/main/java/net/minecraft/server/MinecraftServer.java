// Stand-in for net.minecraft.server.MinecraftServer: holds only what vectoritems calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The game server: its dimensions, players and tick loop. Runs on the thread that starts it;
 * {@link #execute} from other threads queues work for the next tick.
 */
public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameRules gameRules = new GameRules();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final int viewDistance;
    private Thread serverThread;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir, int viewDistance) {
        this.worldDir = worldDir;
        this.viewDistance = viewDistance;
        loadRecipes(recipeManager);
    }

    /** The game's own crafting recipes (from its data pack), the few the stand-in ships: oak planks to sticks and to a crafting table. */
    private static void loadRecipes(RecipeManager rm) {
        net.minecraft.world.item.crafting.Ingredient planks = net.minecraft.world.item.crafting.Ingredient.of(net.minecraft.world.item.Items.OAK_PLANKS);
        rm.add(new net.minecraft.world.item.crafting.RecipeHolder<>(net.minecraft.resources.ResourceLocation.withDefaultNamespace("stick"),
                new net.minecraft.world.item.crafting.ShapedRecipe(1, 2, List.of(planks, planks), new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK, 4))));
        rm.add(new net.minecraft.world.item.crafting.RecipeHolder<>(net.minecraft.resources.ResourceLocation.withDefaultNamespace("crafting_table"),
                new net.minecraft.world.item.crafting.ShapedRecipe(2, 2, List.of(planks, planks, planks, planks), new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CRAFTING_TABLE))));
    }

    /**
     * Callers add the levels here, whereas Minecraft's server creates its own levels when it loads
     * the world.
     */
    public ServerLevel createLevel(ResourceKey<Level> key, ChunkGenerator generator) {
        ServerLevel l = new ServerLevel(this, key, generator, worldDir.resolve("data").toFile());
        levels.put(key, l);
        return l;
    }

    /** Takes over the calling thread as the server thread and tells the mods the server is up. */
    public void start() {
        serverThread = Thread.currentThread();
        running = true;
        // Nothing ticks on its own after this; callers must call tickServer for each tick, whereas
        // Minecraft's server runs its own tick loop.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Tells the mods the server is going down, disconnects everyone and saves every loaded chunk. */
    public void stop() {
        if (!running) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) disconnect(p);
        for (ServerLevel l : levels.values())
            for (LevelChunk c : l.getChunkSource().loadedChunks()) l.getChunkSource().unloadChunk(c.getPos().x, c.getPos().z);
        running = false;
    }

    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Path getWorldPath(LevelResource r) { return worldDir.resolve(r.id()).normalize(); }
    /**
     * Always the empty registry access here, whereas Minecraft's server returns the registries it
     * has loaded.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public GameRules getGameRules() { return gameRules; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    @Override public void execute(Runnable r) {
        if (isSameThread()) r.run(); else tasks.add(r);
    }
    /** Runs the task on the server thread; its answer completes the future. */
    public <V> CompletableFuture<V> submit(Supplier<V> task) { return CompletableFuture.supplyAsync(task, this); }
    private void runQueuedTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Joins a player: into the level and the list, chunks around it sent, then the mods' JOIN. */
    public ServerGamePacketListenerImpl placeNewPlayer(net.minecraft.network.Connection connection, ServerPlayer player) {
        // Minecraft joins players through PlayerList.placeNewPlayer rather than through the
        // server, and it does not send the chunks at this point.
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(this, connection, player);
        connection.setServerListener(handler);
        playerList.add(player);
        player.serverLevel().addPlayer(player);
        updateChunks();
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, net.fabricmc.fabric.api.networking.v1.PacketSender.of(player), this);
        return handler;
    }
    public void disconnect(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        player.connection.connection.disconnect();
        playerList.remove(player);
        player.serverLevel().removePlayerImmediately(player);
    }

    /** One server tick: queued work, packets from clients, every level, chunk loading around players, then END_SERVER_TICK. */
    public void tickServer() {
        tickCount++;
        runQueuedTasks();
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) p.connection.connection.handleServerbound();
        for (ServerLevel l : levels.values()) l.tick();
        updateChunks();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        runQueuedTasks();
        for (ServerLevel l : levels.values()) l.broadcastChanges();
    }

    /** Keeps the chunks within view distance of each player loaded (and sent to it), and unloads the rest. */
    public void updateChunks() {
        // Chunks are loaded and unloaded all at once on each call here, whereas Minecraft's chunk
        // map loads chunks through tickets and unloads them later.
        for (ServerLevel l : levels.values()) {
            Set<ChunkPos> wanted = new HashSet<>();
            for (ServerPlayer p : l.players()) {
                ChunkPos c = new ChunkPos(p.blockPosition());
                for (int dz = -viewDistance; dz <= viewDistance; dz++)
                    for (int dx = -viewDistance; dx <= viewDistance; dx++) wanted.add(new ChunkPos(c.x + dx, c.z + dz));
            }
            for (ChunkPos c : wanted) l.getChunkSource().getChunk(c.x, c.z, true);
            for (ServerPlayer p : l.players()) {
                for (ChunkPos c : new ArrayList<>(p.sentChunks()))
                    if (!wanted.contains(c)) {
                        p.markChunkSent(c, false);
                        p.connection.send(new net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket(c));
                    }
                ChunkPos pc = new ChunkPos(p.blockPosition());
                for (ChunkPos c : wanted)
                    if (!p.isChunkSent(c) && c.getChessboardDistance(pc) <= viewDistance) {
                        p.markChunkSent(c, true);
                        p.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(l.getChunkSource().getChunkNow(c.x, c.z), l.registryAccess()));
                    }
            }
            for (LevelChunk c : l.getChunkSource().loadedChunks())
                if (!wanted.contains(c.getPos())) l.getChunkSource().unloadChunk(c.getPos().x, c.getPos().z);
        }
    }

    public Collection<ServerLevel> levels() { return List.copyOf(levels.values()); }
}
