package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Wall-mounted variant of {@link HoloDisplayBlockEntity} with its own block entity type. */
public class HoloWallPanelBlockEntity extends HoloDisplayBlockEntity {

    /**
     * Assigned at registration; the constructor passes it to super, so it must be set first.
     */
    public static BlockEntityType<HoloWallPanelBlockEntity> TYPE;

    public HoloWallPanelBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
