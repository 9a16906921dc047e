// Stand-in host: what Fabric Loader and the game do around vectoritems — boot, entrypoints, one server and one
// player, ticks, and the player's actions (place, right-click) — for the start command, tests and tries.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Host {
    /** Ground level of the flat overworld: the grass top is at y = 62, so players stand at 63. */
    public static final int GROUND = 63;

    private static Host instance;

    /** What the entrypoints printed while they ran (the mod's own log lines). */
    public final String bootLog;
    public final List<String> entrypoints;
    public final Path gameDir;

    public final Minecraft mc;

    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public Connection connection;
    public ClientLevel clientLevel;
    public LocalPlayer clientPlayer;

    private Host(String bootLog, List<String> entrypoints, Path gameDir, Minecraft mc) {
        this.bootLog = bootLog; this.entrypoints = entrypoints; this.gameDir = gameDir; this.mc = mc;
    }

    /**
     * Boots once per JVM, as Fabric Loader and the game would: the game's content, each mod's {@code main}
     * entrypoint, the client ({@link Minecraft}), each mod's {@code client} entrypoint, then the client's
     * resource load (extra models, renderers).
     */
    public static synchronized Host boot(Path gameDir) {
        if (instance != null) return instance;
        Bootstrap.bootStrap();
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(gameDir);
        List<String> ran = new ArrayList<>();
        Minecraft[] mc = new Minecraft[1];
        String log = captured(() -> {
            try {
                loader.load();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ran.addAll(loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize));
            mc[0] = new Minecraft(gameDir.toFile());
            ran.addAll(loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient));
            mc[0].reloadResources();
        });
        instance = new Host(log, List.copyOf(ran), gameDir, mc[0]);
        return instance;
    }

    /** Runs {@code r} while copying everything written to stderr (where the mod logs) into the returned text. */
    private static String captured(Runnable r) {
        PrintStream err = System.err;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { err.write(b); copy.write(b); }
            @Override public void write(byte[] b, int off, int len) { err.write(b, off, len); copy.write(b, off, len); }
        }, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setErr(err);
        }
        return copy.toString(StandardCharsets.UTF_8);
    }

    /**
     * Starts a fresh integrated server with a flat overworld in {@code <gameDir>/saves/<name>}, and joins the client
     * to it with one player at the origin: the server places the player (its JOIN), then the client's JOIN, then one
     * tick brings the chunks around the player to the client level.
     */
    public void startWorld(String name) { openWorld(name, true); }

    /**
     * Starts the server again on the world folder {@code <gameDir>/saves/<name>} as it is on disk (files the mods
     * wrote stay), and joins the client as {@link #startWorld} does. The stand-in keeps chunks in memory only, so
     * the level's chunks are generated afresh.
     */
    public void reopenWorld(String name) { openWorld(name, false); }

    private void openWorld(String name, boolean fresh) {
        stopWorld();
        Path dir = gameDir.resolve("saves").resolve(name);
        if (fresh) deleteTree(dir);
        server = new IntegratedServer(dir, 4);
        List<BlockState> layers = new ArrayList<>();
        layers.add(Blocks.BEDROCK.defaultBlockState());
        for (int y = -63; y < 59; y++) layers.add(Blocks.STONE.defaultBlockState());
        for (int y = 59; y < 62; y++) layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        level = server.createLevel(Level.OVERWORLD, new FlatLevelSource(layers, GROUND));
        server.start();
        UUID id = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
        player = new ServerPlayer(server, level, id, "Player");
        player.moveTo(0.5, GROUND, 0.5, 0, 0);
        connection = new Connection();
        ClientPacketListener cpl = new ClientPacketListener(mc, connection, server.getRecipeManager());
        connection.setClientListener(cpl);
        clientLevel = new ClientLevel(cpl, Level.OVERWORLD);
        clientPlayer = new LocalPlayer(clientLevel, cpl, id, "Player");
        clientPlayer.moveTo(0.5, GROUND, 0.5, 0, 0);
        mc.joinWorld((IntegratedServer) server, cpl, clientLevel, clientPlayer);
        server.placeNewPlayer(connection, player);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(cpl, ClientPlayNetworking::send, mc);
        tick(1);
    }

    /** Disconnects the client (its DISCONNECT; one client tick without a world follows), then stops the server (its
     *  STOPPING, the player's DISCONNECT, chunks saved). */
    public void stopWorld() {
        if (server == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        mc.disconnect();
        mc.tick(); // the client goes on ticking without a world (the title screen), as the game does between worlds
        server.stop();
        server = null; level = null; player = null; connection = null; clientLevel = null; clientPlayer = null;
    }

    /** Game ticks: the server's, then the client's (which first takes in what the server sent). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            mc.tick();
        }
    }

    /** One frame, recorded in {@link RenderLog} (cleared first). */
    public void renderFrame(float partialTick) {
        RenderLog.clear();
        mc.gameRenderer.render(mc, partialTick);
    }

    /** Puts the player (server and client copy) at a spot, looking by yaw (0 = south) and pitch (90 = down). */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        player.moveTo(x, y, z, yaw, pitch);
        clientPlayer.moveTo(x, y, z, yaw, pitch);
    }

    /** Turns the player to look at the centre of a block face. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(player.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(d.y, d.horizontalDistance()));
        moveTo(player.getX(), player.getY(), player.getZ(), yaw, pitch);
    }

    /** Puts a copy of the stack in the main hand of both player copies. */
    public void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        clientPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }
    public void sneak(boolean on) {
        player.setShiftKeyDown(on);
        clientPlayer.setShiftKeyDown(on);
        mc.options.keyShift.setDown(on);
    }

    /**
     * Right-clicks a face of a block, looking at it, as the game orders it for each hand (main, then off hand
     * if the main passed): on the client the use listeners, then the client's own prediction of the use; the
     * server then runs the use itself — unless a client listener answered anything but PASS or SUCCESS.
     * Answers the client's result.
     */
    public InteractionResult use(BlockPos pos, Direction face) {
        return use(pos, face, Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5));
    }

    /** Right-clicks a face of a block at a given point on that face (e.g. one cell of a grid drawn on it), as {@link #use(BlockPos, Direction)}. */
    public InteractionResult use(BlockPos pos, Direction face, Vec3 hitAt) {
        lookAt(hitAt);
        BlockHitResult hit = new BlockHitResult(hitAt, face, pos, false);
        InteractionResult r = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult cb = UseBlockCallback.EVENT.invoker().interact(clientPlayer, clientLevel, hand, hit);
            if (cb != InteractionResult.PASS) {
                if (cb == InteractionResult.SUCCESS) ServerPlayerGameMode.useItemOn(player, level, hand, hit);
                return cb;
            }
            r = ServerPlayerGameMode.useWithoutCallback(clientPlayer, clientLevel, hand, hit);
            ServerPlayerGameMode.useItemOn(player, level, hand, hit);
            if (r.consumesAction() || r == InteractionResult.FAIL) break;
        }
        return r;
    }

    /**
     * Breaks a block as the player, as the server's game mode does: the block's {@code playerWillDestroy}, the
     * removal, then {@code destroy}. The stand-in has no loot tables, so nothing drops. Answers whether it was removed.
     */
    public boolean breakBlock(BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        if (st.isAir()) return false;
        BlockState after = st.getBlock().playerWillDestroy(level, pos, st, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) st.getBlock().destroy(level, pos, after);
        return removed;
    }

    /** Places the held block item against a face of {@code support} (the new block lands next to it). */
    public InteractionResult place(ItemStack stack, BlockPos support, Direction face) {
        hold(stack);
        return use(support, face);
    }

    /** Clicks the open screen at a point (press then release) with a mouse button (0 left, 1 right). */
    public boolean click(double x, double y, int button) {
        if (mc.screen == null) return false;
        boolean r = mc.screen.mouseClicked(x, y, button);
        if (mc.screen != null) mc.screen.mouseReleased(x, y, button);
        return r;
    }
    /** Drags on the open screen from one point to another with a button held, in {@code steps} moves. */
    public void drag(double x0, double y0, double x1, double y1, int button, int steps) {
        if (mc.screen == null) return;
        mc.screen.mouseClicked(x0, y0, button);
        double px = x0, py = y0;
        for (int i = 1; i <= steps && mc.screen != null; i++) {
            double x = x0 + (x1 - x0) * i / steps, y = y0 + (y1 - y0) * i / steps;
            mc.screen.mouseDragged(x, y, button, x - px, y - py);
            px = x; py = y;
        }
        if (mc.screen != null) mc.screen.mouseReleased(x1, y1, button);
    }
    public boolean scroll(double x, double y, double amount) { return mc.screen != null && mc.screen.mouseScrolled(x, y, 0, amount); }
    /** Presses a key on the open screen (GLFW key code). */
    public boolean key(int keyCode) { return mc.screen != null && mc.screen.keyPressed(keyCode, 0, 0); }
    /** Presses the button of the open screen whose label is {@code label}. */
    public boolean press(String label) {
        if (mc.screen == null) return false;
        for (var b : mc.screen.widgets())
            if (b.getMessage().getString().equals(label)) return click(b.getX() + 1, b.getY() + 1, 0);
        return false;
    }

    /**
     * Places a block item at {@code spot} the way a player would: on the floor below it; failing that against a
     * stone block set north of it (a wall); failing that under a stone block set above it (a ceiling). Answers the
     * state now at the spot (air if no mount worked).
     */
    public BlockState placeAnywhere(ItemStack stack, BlockPos spot) {
        Item item = stack.getItem();
        place(stack.copy(), spot.below(), Direction.UP);
        tick(1);
        for (Direction side : new Direction[]{Direction.NORTH, Direction.UP}) {
            if (!level.getBlockState(spot).isAir()) break;
            BlockPos support = spot.relative(side);
            level.setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            tick(1);
            place(new ItemStack(item), support, side.getOpposite());
            tick(1);
            if (level.getBlockState(spot).isAir()) level.setBlockAndUpdate(support, Blocks.AIR.defaultBlockState());
        }
        return level.getBlockState(spot);
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
