// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket: holds only what vectoritems calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** One block's new state, carried as its state id. */
public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final int stateId;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) { this.pos = pos; this.stateId = Block.getId(state); }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return Block.stateById(stateId); }
    @Override public void handle(ClientGamePacketListener l) { l.handleBlockUpdate(this); }
}
