// Stand-in for the game's own-player packets (health, inventory and equipment slots): holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerStatePacket(CompoundTag data) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handlePlayerState(this); }
}
