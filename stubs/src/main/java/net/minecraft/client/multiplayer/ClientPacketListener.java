// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: holds only what vectoritems calls.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.*;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

/** The client's end of the connection: applies what the server sends to the client level and player. */
public class ClientPacketListener implements ClientGamePacketListener, ServerPlayNetworking.Channels {
    private final Minecraft minecraft;
    private final Connection connection;
    private final RecipeManager recipeManager;
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, RecipeManager recipes) {
        this.minecraft = minecraft; this.connection = connection; this.recipeManager = recipes;
    }

    public Connection getConnection() { return connection; }
    /**
     * Always the empty registry access here, while the game returns the registries the server
     * sent, so anything read through it (block-entity data, levels) sees no synced entries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public void setLevel(ClientLevel l) { level = l; }
    public ClientLevel getLevel() { return level; }

    @Override public boolean canReceive(ResourceLocation id) { return ClientPlayNetworking.hasGlobalReceiver(id); }

    /**
     * Handlers here run directly on the calling thread, while the game first moves each packet
     * onto the client thread with PacketUtils.ensureRunningOnSameThread.
     */
    @Override public void handleBlockUpdate(ClientboundBlockUpdatePacket p) {
        level.setBlock(p.getPos(), p.getBlockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }
    @Override public void handleBlockEntityData(ClientboundBlockEntityDataPacket p) {
        BlockEntity be = level.getBlockEntity(p.getPos());
        if (be != null && be.getType() == p.getType()) be.loadWithComponents(p.getTag(), registryAccess());
    }
    @Override public void handleSystemChat(ClientboundSystemChatPacket p) { minecraft.player.displayClientMessage(p.content(), p.overlay()); }
    @Override public void handleCustomPayload(ClientboundCustomPayloadPacket p) { ClientPlayNetworking.receive(minecraft, p.id(), p.data()); }
    @Override public void handleLevelChunk(ClientboundLevelChunkWithLightPacket p) {
        if (level.getChunkSource().hasChunk(p.getPos().x, p.getPos().z)) level.getChunkSource().unloadChunk(p.getPos().x, p.getPos().z);
        LevelChunk c = ChunkSerializer.read(level, p.getPos(), p.getData());
        level.getChunkSource().addChunk(c);
    }
    @Override public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket p) { level.getChunkSource().unloadChunk(p.pos().x, p.pos().z); }
    @Override public void handleEntity(ClientboundEntityPacket p) {
        Entity e = level.getEntity(p.id());
        if (e == null) {
            var type = BuiltInRegistries.ENTITY_TYPE.get(p.type());
            e = type == null ? null : type.create(level);
            if (e == null) return;
            e.setId(p.id());
            e.setUUID(p.uuid());
            e.load(p.data());
            e.xo = e.getX(); e.yo = e.getY(); e.zo = e.getZ();
            level.addFreshEntity(e);
        } else {
            e.load(p.data());
        }
    }
    @Override public void handleRemoveEntities(ClientboundRemoveEntitiesPacket p) {
        for (int id : p.ids()) {
            Entity e = level.getEntity(id);
            if (e != null) { e.discard(); level.removeEntity(e); }
        }
    }
    @Override public void handleSetTime(ClientboundSetTimePacket p) {
        level.setTime(p.gameTime(), p.dayTime());
        level.setWeather(p.raining(), p.thundering());
    }
    @Override public void handlePlayerState(ClientboundPlayerStatePacket p) { minecraft.player.load(p.data()); }
}
