/*
 * Stores an emitter's tint as a number from 0 to 3, stepped by cycleTint and saved under the
 * "Tint" key. The whole saved data also travels to clients through the update tag and the data
 * packet.
 */
package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the emitter's hologram tint (0 theme, 1 cyan, 2 white, 3 red). */
public class HoloEmitterBlockEntity extends BlockEntity {
    private int tint = 0;

    public HoloEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.HOLO_EMITTER_BE, pos, state);
    }

    public int tint() { return tint; }

    /** cycle the tint, persist, and sync; returns the new tint. */
    public int cycleTint() {
        // Modulo 4 wraps the last tint back to the first, so 3 becomes 0.
        tint = (tint + 1) % 4;
        setChanged();
        // setChanged marks the data for saving, and sendBlockUpdated makes the server send
        // getUpdatePacket to watching clients so they show the new tint.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        return tint;
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        nbt.putInt("Tint", tint);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        // Clamping keeps a stored value outside 0 to 3 from indexing past the tint names; a
        // missing key reads as 0.
        tint = Math.max(0, Math.min(3, nbt.getInt("Tint")));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        return saveWithoutMetadata(lookup);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
