/*
 * Banner block entity that adds nothing to the inherited theme state; it passes the static TYPE
 * field to the base constructor.
 */
package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HoloCeilingBannerBlockEntity extends HoloDisplayBlockEntity {

    public static BlockEntityType<HoloCeilingBannerBlockEntity> TYPE;

    public HoloCeilingBannerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
