// Stand-in for net.minecraft.client.Minecraft: holds only what vectoritems calls.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceProvider;

/** The game client: its level, player, screen and renderers. Runs on the thread that creates it; no real window. */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final File gameDirectory;
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window(1920, 1080);
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private float partialTick;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** What the game does when resources load: extra models the mods asked for, and the entity renderers. */
    public void reloadResources() {
        for (ModelLoadingPlugin p : ModelLoadingPlugin.PLUGINS)
            p.onInitializeModelLoader(ids -> { for (var id : ids) modelManager.loadModel(id); });
        EntityRendererRegistry.providers().forEach(entityRenderDispatcher::registerProvider);
        gameRenderer.reloadBlockEntityRenderers();
    }

    /** Joins a world: the connection, the client level and the local player. */
    public void joinWorld(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.connection = connection;
        this.level = level;
        this.player = player;
        connection.setLevel(level);
        level.addPlayer(player);
    }
    public void disconnect() {
        setScreen(null);
        level = null; player = null; connection = null; singleplayerServer = null;
    }

    public ClientPacketListener getConnection() { return connection; }
    public Window getWindow() { return window; }
    /**
     * Always true here, while the game reports whether its window currently has focus.
     */
    public boolean isWindowActive() { return true; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public TextureManager getTextureManager() { return textureManager; }
    /**
     * Resources are read straight from the classpath here, while the game serves them from its
     * loaded resource packs.
     */
    public ResourceProvider getResourceManager() { return ResourceProvider.CLASSPATH; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public ServerData getCurrentServer() { return currentServer; }
    /**
     * A fixed 60 here, while the game reports the frame rate it measured.
     */
    public int getFps() { return 60; }
    public DeltaTracker getTimer() { return DeltaTracker.of(partialTick); }
    public void setPartialTick(float pt) { partialTick = pt; }

    public void setScreen(Screen s) {
        if (screen != null) screen.removed();
        screen = s;
        if (s != null) s.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
    @Override public void execute(Runnable r) { if (isSameThread()) r.run(); else tasks.add(r); }

    /** One client tick: queued work, packets from the server, the level, the screen, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (connection != null) connection.getConnection().handleClientbound();
        if (screen != null) screen.tick();
        if (level != null) level.tick();
        // Only END_CLIENT_TICK fires here, while with Fabric the game also fires START_CLIENT_TICK
        // at the start of each tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
