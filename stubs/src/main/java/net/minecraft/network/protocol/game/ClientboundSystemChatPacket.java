// Stand-in for net.minecraft.network.protocol.game.ClientboundSystemChatPacket: holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleSystemChat(this); }
}
