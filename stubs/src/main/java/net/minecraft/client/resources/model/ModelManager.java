// Stand-in for net.minecraft.client.resources.model.ModelManager: holds only what vectoritems calls.
package net.minecraft.client.resources.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.AABB;

/** The baked models. An extra model a mod asked for is baked from its model file's element boxes (textures are not
 *  read); an id with no model file on the class path answers the missing model. */
public class ModelManager implements FabricBakedModelManager {
    private final BakedModel missing = BakedModel.ofBoxes(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private final Map<ResourceLocation, BakedModel> extra = new HashMap<>();

    public BakedModel getMissingModel() { return missing; }
    @Override public BakedModel getModel(ResourceLocation id) { return extra.getOrDefault(id, missing); }

    /** Bakes {@code assets/<ns>/models/<path>.json}: each element's from/to (in 1/16 block) becomes a box. */
    public void loadModel(ResourceLocation id) {
        Optional<InputStream> file = ResourceProvider.CLASSPATH.open(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "models/" + id.getPath() + ".json"));
        if (file.isEmpty()) return;
        List<AABB> boxes = new ArrayList<>();
        try (InputStream in = file.get()) {
            JsonObject model = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray elements = model.has("elements") ? model.getAsJsonArray("elements") : new JsonArray();
            for (JsonElement e : elements) {
                JsonArray f = e.getAsJsonObject().getAsJsonArray("from"), t = e.getAsJsonObject().getAsJsonArray("to");
                boxes.add(new AABB(f.get(0).getAsDouble() / 16, f.get(1).getAsDouble() / 16, f.get(2).getAsDouble() / 16,
                        t.get(0).getAsDouble() / 16, t.get(1).getAsDouble() / 16, t.get(2).getAsDouble() / 16));
            }
        } catch (IOException e) {
            return;   // an unreadable model file stays missing
        }
        extra.put(id, BakedModel.ofBoxes(boxes));
    }
}
