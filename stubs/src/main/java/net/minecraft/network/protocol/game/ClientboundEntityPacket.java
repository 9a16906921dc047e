// Stand-in for net.minecraft.network.protocol.game.ClientboundAddEntityPacket and ClientboundSetEntityDataPacket (one packet here): holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

/** An entity the client should have, with its current state (added if new, else updated). */
public record ClientboundEntityPacket(int id, ResourceLocation type, UUID uuid, CompoundTag data) implements Packet<ClientGamePacketListener> {
    @Override public void handle(ClientGamePacketListener l) { l.handleEntity(this); }
}
