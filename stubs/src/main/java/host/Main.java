// Stand-in host's start command: boots the mod as Fabric Loader would, starts a server and a client with one
// player, ticks a second of game time, renders one frame and prints what happened.
package host;

import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Host host = Host.boot(gameDir);
        System.out.println("[HOST] entrypoints run: " + host.entrypoints);
        host.startWorld("world");
        host.tick(20);
        long mod = BuiltInRegistries.BLOCK.keySet().stream().filter(k -> k.getNamespace().equals("vectoritems")).count();
        System.out.println("[HOST] server up: " + host.level.getChunkSource().getLoadedChunksCount() + " chunks loaded, tick "
                + host.server.getTickCount() + ", player " + host.player.getName().getString() + " at " + host.player.blockPosition().toShortString()
                + ", " + mod + " vectoritems blocks in the registry");
        System.out.println("[HOST] client: " + host.clientLevel.getChunkSource().getLoadedChunksCount() + " chunks received, player at "
                + host.clientPlayer.blockPosition().toShortString());
        host.renderFrame(0f);
        System.out.println("[HOST] frame rendered: " + RenderLog.entries().size() + " draw records");
        host.stopWorld();
        System.out.println("[HOST] server stopped");
    }
}
