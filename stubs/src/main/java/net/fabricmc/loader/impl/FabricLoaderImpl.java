// Stand-in for net.fabricmc.loader.impl.FabricLoaderImpl: what Fabric Loader does for vectoritems — reads each fabric.mod.json and runs its entrypoints.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** One mod's metadata: its id and the entrypoint classes per kind ("main", "client", …). */
    public record ModInfo(String id, String version, Map<String, List<String>> entrypoints, List<String> mixins) {}

    private final Map<String, ModInfo> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(".");

    private FabricLoaderImpl() {}

    /** Reads every {@code fabric.mod.json} on the class path. */
    public synchronized void load() throws IOException {
        // Later calls are skipped once any mod is known; the minecraft and fabricloader entries
        // are fixed records here, not read from the game.
        if (!mods.isEmpty()) return;
        mods.put("minecraft", new ModInfo("minecraft", "1.21.1", Map.of(), List.of()));
        mods.put("fabricloader", new ModInfo("fabricloader", "0.16.5", Map.of(), List.of()));
        Enumeration<URL> files = getClass().getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (InputStream in = files.nextElement().openStream()) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, List<String>> eps = new LinkedHashMap<>();
                if (o.has("entrypoints")) {
                    for (var e : o.getAsJsonObject("entrypoints").entrySet()) {
                        List<String> cls = new ArrayList<>();
                        for (JsonElement x : e.getValue().getAsJsonArray())
                            cls.add(x.isJsonObject() ? x.getAsJsonObject().get("value").getAsString() : x.getAsString());
                        eps.put(e.getKey(), cls);
                    }
                }
                List<String> mixins = new ArrayList<>();
                // Mixin configs are only listed here; nothing applies them, as Fabric Loader does
                // at launch.
                if (o.has("mixins")) for (JsonElement x : o.getAsJsonArray("mixins"))
                    mixins.add(x.isJsonObject() ? x.getAsJsonObject().get("config").getAsString() : x.getAsString());
                // Missing id throws from Gson here, and no dependency or environment check is
                // made.
                String id = o.get("id").getAsString();
                mods.put(id, new ModInfo(id, o.has("version") ? o.get("version").getAsString() : "", eps, mixins));
            }
        }
    }

    /** Creates each mod's entrypoints of one kind, in mod order, and hands them to {@code run}. */
    public <T> List<String> invokeEntrypoints(String key, Class<T> type, Consumer<? super T> run) {
        List<String> ran = new ArrayList<>();
        for (ModInfo m : mods.values()) {
            for (String cls : m.entrypoints().getOrDefault(key, List.of())) {
                T ep;
                try {
                    ep = type.cast(Class.forName(cls).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + cls + " of mod " + m.id(), e);
                }
                run.accept(ep);
                ran.add(cls);
            }
        }
        return ran;
    }

    public Map<String, ModInfo> mods() { return mods; }
    public void setGameDir(Path p) { gameDir = p; }
    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }
    @Override public Path getGameDir() { return gameDir; }
    @Override public Path getConfigDir() { return gameDir.resolve("config"); }
}
