// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: holds only what vectoritems calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's end of one player's connection. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final Connection connection;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server; this.connection = connection; this.player = player;
        player.connection = this;
    }

    public MinecraftServer getServer() { return server; }
    public void send(Packet<ClientGamePacketListener> packet) { connection.sendToClient(packet); }
}
