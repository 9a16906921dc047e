// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTimePacket: holds only what vectoritems calls (the weather rides along here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean raining, boolean thundering) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleSetTime(this); }
}
