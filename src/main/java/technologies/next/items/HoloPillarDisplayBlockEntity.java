package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** State/persistence type for {@link HoloPillarDisplayBlock} — all behavior lives in the shared base. */
public class HoloPillarDisplayBlockEntity extends HoloDisplayBlockEntity {
    /**
     * Must be assigned before the first entity is built, since the constructor hands it to the
     * base.
     */
    public static BlockEntityType<HoloPillarDisplayBlockEntity> TYPE;

    public HoloPillarDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
