package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity of the holo scene mount. Holds the aim offset (relative to the
 * block pos), the mono colour index, the selected radius and an optional scene.
 */
public class HoloSceneBlockEntity extends BlockEntity {

    /**
     * Must be assigned before the first entity is built, because the constructor passes it
     * straight to super.
     */
    public static BlockEntityType<HoloSceneBlockEntity> TYPE;

    /** Selectable radii; {@code rIdx} indexes into this. */
    public static final int[] RADII = {8, 12, 16, 24};

    private int aimX, aimY, aimZ;
    private int mono = 0;           // 0..2
    private int rIdx = 1;           // index into RADII (default 12)

    /** Mount-orientation version. New entities start current; entities loaded
     *  without a stored version start at 0 and are migrated by the server tick. */
    private int mountV = MOUNT_V;
    /** Current mount-orientation version. */
    static final int MOUNT_V = 2;

    /** The scene currently shown, or null. */
    private SceneSelection scene;

    public HoloSceneBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public int aimX() { return aimX; }

    public int aimY() { return aimY; }

    public int aimZ() { return aimZ; }

    /**
     * An offset of all zeros reads as "not aimed", so aiming at the mount's own position cannot be
     * told apart from no aim.
     */
    public boolean aimed() { return aimX != 0 || aimY != 0 || aimZ != 0; }

    public int mono() { return mono; }

    /**
     * rIdx stays within 0..3, because cycling wraps and loading clamps; the default index 1 gives
     * a radius of 12.
     */
    public int radius() { return RADII[rIdx]; }

    /**
     * Offsets are stored as given, with no range check.
     */
    public void aim(int dx, int dy, int dz) {
        aimX = dx;
        aimY = dy;
        aimZ = dz;
        sync();
    }

    public void mono(int m) {
        // Clamps into 0..2, so 5 becomes 2 and -1 becomes 0.
        mono = Math.max(0, Math.min(2, m));
        sync();
    }

    public void cycleRadius() {
        // Wraps around, so the radius after 24 is 8.
        rIdx = (rIdx + 1) % RADII.length;
        sync();
    }

    /** The current scene, or null. */
    public SceneSelection scene() {
        return scene;
    }

    /** Sets the scene; pass null to clear it. */
    public void scene(SceneSelection sel) {
        scene = sel;
        // This only ever lights the mount; clearing the scene leaves LIT as it is.
        if (sel != null && level != null && !level.isClientSide
                && getBlockState().hasProperty(HoloSceneBlock.LIT)
                && !getBlockState().getValue(HoloSceneBlock.LIT)) {
            // A scene was set: light the mount.
            level.setBlock(worldPosition, getBlockState().setValue(HoloSceneBlock.LIT, true), Block.UPDATE_ALL);
        }
        sync();
    }

    /** Server-side tick: an entity with an older mount version has its
     *  {@code FACING} flipped to the opposite direction once, then is marked current. */
    public static void serverTick(net.minecraft.world.level.Level world, net.minecraft.core.BlockPos pos,
                                  net.minecraft.world.level.block.state.BlockState state, HoloSceneBlockEntity be) {
        // Once the version is current this returns early, so the flip happens only once per
        // entity.
        if (be.mountV >= MOUNT_V) return;
        // Marked current before the flip, so a later tick can never flip the mount back.
        be.mountV = MOUNT_V;
        if (state.hasProperty(HoloSceneBlock.FACING)) {
            net.minecraft.core.Direction f = state.getValue(HoloSceneBlock.FACING);
            world.setBlock(pos, state.setValue(HoloSceneBlock.FACING, f.getOpposite()), Block.UPDATE_ALL);
            VectorItems.LOGGER.info(
                "[HOLO SCENE] migrated mount at {} : {} -> {}",
                pos.toShortString(), f.getSerializedName(), f.getOpposite().getSerializedName());
        }
        be.setChanged();
    }

    /**
     * Marks the entity dirty and, on the server, pushes a block update so clients receive the data
     * packet.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        nbt.putInt("AimX", aimX);
        nbt.putInt("AimY", aimY);
        nbt.putInt("AimZ", aimZ);
        nbt.putInt("Mono", mono);
        nbt.putInt("R", rIdx);
        nbt.putInt("MountV", mountV);
        if (scene != null) nbt.put("Scene", scene.toNbt());
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        aimX = nbt.getInt("AimX");
        aimY = nbt.getInt("AimY");
        aimZ = nbt.getInt("AimZ");
        // Out-of-range stored values are clamped; a missing key reads as 0.
        mono = Math.max(0, Math.min(2, nbt.getInt("Mono")));
        // A missing "R" reads as 0, giving a radius of 8 rather than the default 12.
        rIdx = Math.max(0, Math.min(RADII.length - 1, nbt.getInt("R")));
        // Data saved without a version loads as 0, which makes the server tick migrate it.
        mountV = nbt.contains("MountV") ? nbt.getInt("MountV") : 0;
        scene = nbt.contains("Scene")
            ? technologies.next.items.SceneSelection.fromNbt(nbt.getCompound("Scene"))
            : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The client receives the full saved state (aim, mono, radius, version and scene) without
        // position metadata.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
