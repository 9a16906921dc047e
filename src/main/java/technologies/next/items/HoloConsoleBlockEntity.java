package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Holo console block entity; it holds no state of its own. */
public class HoloConsoleBlockEntity extends BlockEntity {

    /**
     * This is handed straight to the super constructor, so it must hold the registered type before
     * construction.
     */
    public static BlockEntityType<HoloConsoleBlockEntity> TYPE;

    public HoloConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
