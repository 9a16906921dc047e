// Stand-in for net.minecraft.client.server.IntegratedServer: holds only what vectoritems calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The server a single-player client runs in the same process. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir, int viewDistance) { super(worldDir, viewDistance); }
}
