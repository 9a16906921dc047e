package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The Vector Orb's block entity. Carries a palette tint (0 to 3) that persists through saving
 *  and reaches clients via the block entity tag. */
public class VectorOrbBlockEntity extends BlockEntity {
    public static BlockEntityType<VectorOrbBlockEntity> TYPE;

    /**
     * Always 0 to 3.
     */
    private int tint = 0;

    public VectorOrbBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public int tint() {
        return tint;
    }

    /** Advances the palette by one, marks the block entity for saving, and pushes a block update
     *  to clients. Returns the new tint. */
    public int cycleTint() {
        // Wraps from 3 back to 0.
        tint = (tint + 1) % 4;
        setChanged();
        // level is null before the block entity is placed in a world; then only the save mark is
        // set.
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
        // A missing tag reads as 0, and out of range values are clamped, so 7 becomes 3.
        tint = Math.max(0, Math.min(3, nbt.getInt("Tint")));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Reuses the saved form, so clients receive Tint.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
