// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener: holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public interface ClientGamePacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);
    void handleSystemChat(ClientboundSystemChatPacket packet);
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);
    void handleLevelChunk(ClientboundLevelChunkWithLightPacket packet);
    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);
    /**
     * Minecraft has no handleEntity or handlePlayerState; it adds entities through handleAddEntity
     * and updates them through handleSetEntityData.
     */
    void handleEntity(ClientboundEntityPacket packet);
    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);
    void handleSetTime(ClientboundSetTimePacket packet);
    void handlePlayerState(ClientboundPlayerStatePacket packet);
}
