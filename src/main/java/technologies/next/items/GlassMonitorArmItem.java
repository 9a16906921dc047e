package technologies.next.items;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Block item that places a GlassMonitorBlock with a fixed arm
 *  {@link #side}/{@link #style}, reapplied on top of the placement state. */
public class GlassMonitorArmItem extends BlockItem {

    private final GlassMonitorBlock.ArmSide side;
    private final GlassMonitorBlock.ArmStyle style;

    public GlassMonitorArmItem(Block block, Item.Properties settings, GlassMonitorBlock.ArmSide side, GlassMonitorBlock.ArmStyle style) {
        super(block, settings);
        this.side = side;
        this.style = style;
    }

    public GlassMonitorBlock.ArmSide side() { return side; }
    public GlassMonitorBlock.ArmStyle style() { return style; }

    @Override
    protected BlockState getPlacementState(BlockPlaceContext ctx) {
        // A null state means the block refused placement; passing it through places nothing.
        BlockState st = super.getPlacementState(ctx);
        if (st == null) return null;
        // The item's side and style always replace whatever ARM and ARM_STYLE the block chose.
        return st.setValue(GlassMonitorBlock.ARM, side).setValue(GlassMonitorBlock.ARM_STYLE, style);
    }

    /**
     * With the map left untouched, this item never becomes the block's entry in it.
     */
    public void registerBlocks(Map<Block, Item> map, Item item) {
        // Intentionally empty: this item does not claim the block in the block-to-item map.
    }

    // Uses the item's own translation key instead of the block's.
    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }
}
