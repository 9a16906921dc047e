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

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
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

    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public Connection connection;

    private Host(String bootLog, List<String> entrypoints, Path gameDir) {
        this.bootLog = bootLog; this.entrypoints = entrypoints; this.gameDir = gameDir;
    }

    /** Boots once per JVM: the game's content, then each mod's {@code main} entrypoint, as Fabric Loader would. */
    public static synchronized Host boot(Path gameDir) {
        if (instance != null) return instance;
        Bootstrap.bootStrap();
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.setGameDir(gameDir);
        List<String> ran = new ArrayList<>();
        String log = captured(() -> {
            try {
                loader.load();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ran.addAll(loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize));
        });
        instance = new Host(log, List.copyOf(ran), gameDir);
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

    /** Starts a fresh server with a flat overworld in {@code <gameDir>/saves/<name>} and joins one player at the origin. */
    public void startWorld(String name) {
        stopWorld();
        Path dir = gameDir.resolve("saves").resolve(name);
        deleteTree(dir);
        server = new MinecraftServer(dir, 4);
        List<BlockState> layers = new ArrayList<>();
        layers.add(Blocks.BEDROCK.defaultBlockState());
        for (int y = -63; y < 59; y++) layers.add(Blocks.STONE.defaultBlockState());
        for (int y = 59; y < 62; y++) layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        level = server.createLevel(Level.OVERWORLD, new FlatLevelSource(layers, GROUND));
        server.start();
        player = new ServerPlayer(server, level, UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player.moveTo(0.5, GROUND, 0.5, 0, 0);
        connection = new Connection();
        server.placeNewPlayer(connection, player);
    }

    public void stopWorld() {
        if (server != null) server.stop();
        server = null; level = null; player = null; connection = null;
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            connection.handleClientbound();
        }
    }

    /** Puts the player at a spot, looking by yaw (0 = south) and pitch (90 = down). */
    public void moveTo(double x, double y, double z, float yaw, float pitch) { player.moveTo(x, y, z, yaw, pitch); }

    /** Turns the player to look at the centre of a block face. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(player.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(d.y, d.horizontalDistance()));
        player.moveTo(player.getX(), player.getY(), player.getZ(), yaw, pitch);
    }

    public void hold(ItemStack stack) { player.setItemInHand(InteractionHand.MAIN_HAND, stack); }
    public void sneak(boolean on) { player.setShiftKeyDown(on); }

    /** Right-clicks a face of a block, looking at it, with the main hand, then the off hand if that passed. */
    public InteractionResult use(BlockPos pos, Direction face) {
        Vec3 hitAt = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        lookAt(hitAt);
        BlockHitResult hit = new BlockHitResult(hitAt, face, pos, false);
        InteractionResult r = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            r = ServerPlayerGameMode.useItemOn(player, level, hand, hit);
            if (r.consumesAction() || r == InteractionResult.FAIL) break;
        }
        return r;
    }

    /** Places the held block item against a face of {@code support} (the new block lands next to it). */
    public InteractionResult place(ItemStack stack, BlockPos support, Direction face) {
        hold(stack);
        return use(support, face);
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
