// Stand-in for net.minecraft.client.multiplayer.ServerData: holds only what vectoritems calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name, ip;

    public ServerData(String name, String ip) { this.name = name; this.ip = ip; }
}
