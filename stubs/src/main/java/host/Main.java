// Stand-in host's start command: boots the mod as Fabric Loader would, starts a server and a client with one
// player, puts one block of each kind that has a block-entity renderer in front of the player, ticks two seconds of
// game time, renders one frame and prints what each renderer and callback drew.
package host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Host host = Host.boot(gameDir);
        System.out.println("[HOST] entrypoints run: " + host.entrypoints);
        host.startWorld("world");
        System.out.println("[HOST] server up: " + host.level.getChunkSource().getLoadedChunksCount() + " chunks loaded, player "
                + host.player.getName().getString() + " at " + host.player.blockPosition().toShortString() + "; client level holds "
                + host.clientLevel.getChunkSource().getLoadedChunksCount() + " chunks");

        List<BlockEntityType<?>> types = new ArrayList<>(host.mc.gameRenderer.blockEntityRenderers().keySet());
        int slot = 0;
        for (BlockEntityType<?> t : types) {
            Block b = t.validBlocks().stream().min(Comparator.comparingInt(BuiltInRegistries.BLOCK::getId)).orElseThrow();
            BlockPos spot = new BlockPos(-15 + (slot % 11) * 3, Host.GROUND, 5 + (slot / 11) * 5);
            slot++;
            var placed = host.placeAnywhere(new ItemStack(b.asItem()), spot);
            System.out.println("[HOST] placed " + BuiltInRegistries.BLOCK.getKey(b) + " at " + spot.toShortString() + ": " + placed);
        }
        host.moveTo(0.5, Host.GROUND, 0.5, 0, 10);
        host.tick(40);
        host.renderFrame(0.5f);

        Map<String, List<RenderLog.Entry>> bySection = new LinkedHashMap<>();
        for (var r : host.mc.gameRenderer.blockEntityRenderers().values()) bySection.put(r.getClass().getSimpleName(), new ArrayList<>());
        bySection.put("world AFTER_ENTITIES", new ArrayList<>());
        bySection.put("hud", new ArrayList<>());
        for (RenderLog.Entry e : RenderLog.entries()) bySection.computeIfAbsent(e.section(), k -> new ArrayList<>()).add(e);
        for (var s : bySection.entrySet()) {
            Map<String, Integer> meshes = new LinkedHashMap<>();
            int fills = 0;
            List<String> texts = new ArrayList<>();
            for (RenderLog.Entry e : s.getValue()) {
                switch (e.kind()) {
                    case "mesh" -> meshes.merge(e.what(), e.vertices(), Integer::sum);
                    case "text" -> texts.add(e.what());
                    case "fill" -> fills++;
                    default -> { }
                }
            }
            String text = texts.stream().limit(6).map(x -> "\"" + x + "\"").collect(Collectors.joining(", "));
            if (s.getValue().isEmpty()) { System.out.println("[FRAME] " + s.getKey() + ": drew nothing"); continue; }
            System.out.println("[FRAME] " + (s.getKey().isEmpty() ? "(other)" : s.getKey()) + ": vertices " + meshes
                    + (fills > 0 ? ", " + fills + " fills" : "") + ", " + texts.size() + " texts" + (texts.isEmpty() ? "" : " " + text + (texts.size() > 6 ? ", …" : "")));
        }
        host.stopWorld();
        System.out.println("[HOST] world closed");
    }
}
