// Stand-in for net.minecraft.server.level.ServerPlayer: holds only what vectoritems calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final Set<ChunkPos> sentChunks = new HashSet<>();
    private final Set<Integer> trackedEntities = new HashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level, id, name);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    /**
     * Always false here, whereas the game's player reports true in spectator mode.
     */
    @Override public boolean isSpectator() { return false; }

    /** Goes to the client as a chat line or action-bar text. */
    @Override public void displayClientMessage(Component message, boolean actionBar) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, actionBar));
    }

    public boolean isChunkSent(ChunkPos p) { return sentChunks.contains(p); }
    public void markChunkSent(ChunkPos p, boolean sent) { if (sent) sentChunks.add(p); else sentChunks.remove(p); }
    public Set<ChunkPos> sentChunks() { return sentChunks; }
    public Set<Integer> trackedEntities() { return trackedEntities; }
}
