package technologies.next.items;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity of {@link InfoGlassBlock} and {@link InfoGlassPaneBlock}. Pane blocks use
 * {@link InfoGlassPaneBlock#BE_TYPE} once it is set; everything else uses the full-block type.
 */
public class InfoGlassBlockEntity extends BlockEntity {
    public InfoGlassBlockEntity(BlockPos pos, BlockState state) {
        // Both blocks share this class, so the type follows the block. A pane created before
        // BE_TYPE is set falls back to the full-block type.
        super(state.getBlock() instanceof InfoGlassPaneBlock && InfoGlassPaneBlock.BE_TYPE != null
                        ? InfoGlassPaneBlock.BE_TYPE : VectorItems.INFO_GLASS_BE,
                pos, state);
    }
}
