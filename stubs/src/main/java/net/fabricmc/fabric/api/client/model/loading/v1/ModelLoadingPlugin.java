// Stand-in for net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Asks for extra models to be baked; the plugins run when the game (re)loads its models. */
@FunctionalInterface
public interface ModelLoadingPlugin {
    List<ModelLoadingPlugin> PLUGINS = new ArrayList<>();

    void onInitializeModelLoader(Context ctx);

    static void register(ModelLoadingPlugin plugin) { PLUGINS.add(plugin); }

    interface Context {
        void addModels(ResourceLocation... ids);
    }
}
