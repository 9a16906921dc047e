// Stand-in for net.minecraft.client.resources.model.ModelManager: holds only what vectoritems calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.FabricBakedModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/** The baked models. Extra models the mods asked for are baked as a plain cube (the stand-in reads no model JSON). */
public class ModelManager implements FabricBakedModelManager {
    private final BakedModel missing = BakedModel.ofBoxes(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private final Map<ResourceLocation, BakedModel> extra = new HashMap<>();

    public BakedModel getMissingModel() { return missing; }
    public void addModel(ResourceLocation id, BakedModel m) { extra.put(id, m); }
    @Override public BakedModel getModel(ResourceLocation id) { return extra.getOrDefault(id, missing); }
}
