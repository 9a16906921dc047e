// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderers: holds only what vectoritems calls.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private BlockEntityRenderers() {}

    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Creates one renderer per registered type (the game does this when resources load). */
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> createEntityRenderers() {
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> out = new LinkedHashMap<>();
        // Each provider gets its own empty Context here, unlike the game, whose
        // createEntityRenderers takes one context from the caller and passes it to every provider.
        PROVIDERS.forEach((t, p) -> out.put(t, p.create(new BlockEntityRendererProvider.Context())));
        return out;
    }
    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers() { return Map.copyOf(PROVIDERS); }
}
