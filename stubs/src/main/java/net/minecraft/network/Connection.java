// Stand-in for net.minecraft.network.Connection: holds only what vectoritems calls.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** One player's link between server and client: two packet queues, each drained on its side's tick. */
public class Connection {
    private final Queue<Packet<ClientGamePacketListener>> toClient = new ConcurrentLinkedQueue<>();
    private final Queue<Packet<ServerGamePacketListenerImpl>> toServer = new ConcurrentLinkedQueue<>();
    private volatile ClientGamePacketListener clientListener;
    private volatile ServerGamePacketListenerImpl serverListener;
    private volatile boolean connected = true;

    public void setClientListener(ClientGamePacketListener l) { clientListener = l; }
    public ClientGamePacketListener getClientListener() { return clientListener; }
    public void setServerListener(ServerGamePacketListenerImpl l) { serverListener = l; }
    public boolean isConnected() { return connected; }
    public void disconnect() { connected = false; }

    public void sendToClient(Packet<ClientGamePacketListener> p) { if (connected) toClient.add(p); }
    public void sendToServer(Packet<ServerGamePacketListenerImpl> p) { if (connected) toServer.add(p); }

    /** Handles what reached the client; with no client attached the packets are dropped. Returns how many were handled. */
    public int handleClientbound() {
        int n = 0;
        for (Packet<ClientGamePacketListener> p; (p = toClient.poll()) != null; ) {
            ClientGamePacketListener l = clientListener;
            if (l != null) { p.handle(l); n++; }
        }
        return n;
    }
    public int handleServerbound() {
        int n = 0;
        for (Packet<ServerGamePacketListenerImpl> p; (p = toServer.poll()) != null; ) {
            if (serverListener != null) { p.handle(serverListener); n++; }
        }
        return n;
    }
}
