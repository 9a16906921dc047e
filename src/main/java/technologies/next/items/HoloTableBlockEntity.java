package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the holo table; it keeps no state of its own. */
public class HoloTableBlockEntity extends BlockEntity {

    public HoloTableBlockEntity(BlockPos pos, BlockState state) {
        // Uses the shared type from VectorItems, which must be registered before construction.
        super(VectorItems.HOLO_TABLE_BE, pos, state);
    }
}
