package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The wall panel's block entity. All of its state lives in
 * {@link HoloDisplayBlockEntity}; this just pins the registered block-entity
 * type.
 */
public class SurveillanceMonitorBlockEntity extends HoloDisplayBlockEntity {
    /**
     * Must be assigned during registration before any instance is built, since the constructor
     * hands it to super as is.
     */
    public static BlockEntityType<SurveillanceMonitorBlockEntity> TYPE;

    public SurveillanceMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
