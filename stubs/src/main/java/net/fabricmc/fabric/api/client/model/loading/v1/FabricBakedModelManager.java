// Stand-in for net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public interface FabricBakedModelManager {
    BakedModel getModel(ResourceLocation id);
}
