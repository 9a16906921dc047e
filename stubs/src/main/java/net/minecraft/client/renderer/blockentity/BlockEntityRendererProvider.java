// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: holds only what vectoritems calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context ctx);

    /** What a renderer is made with (the game passes its dispatchers; the stand-in has nothing more to give). */
    final class Context {
    }
}
