package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Big Display block entity, held by the core (FOOT) cell. */
public class BigDisplayBlockEntity extends HoloDisplayBlockEntity {

    /**
     * Must be assigned before any instance is created; the constructor reads it as it stands.
     */
    public static BlockEntityType<BigDisplayBlockEntity> TYPE; // assigned at register

    public BigDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
