// Stand-in for net.minecraft.server.Bootstrap: holds only what vectoritems calls.
package net.minecraft.server;

/** Creates the game's own content (registries filled in a fixed order) before any mod runs. */
public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        touch(net.minecraft.world.level.material.Fluids.class);
        touch(net.minecraft.world.level.block.Blocks.class);
        touch(net.minecraft.world.item.Items.class);
        touch(net.minecraft.world.level.block.entity.BlockEntityType.class);
        touch(net.minecraft.world.entity.EntityType.class);
        touch(net.minecraft.sounds.SoundEvents.class);
    }

    private static void touch(Class<?> c) {
        try {
            Class.forName(c.getName(), true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
