package technologies.next.items;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The thin-window variant of info glass: an {@link IronBarsBlock} (pane connections and
 * connected face culling) that also carries an {@link InfoGlassBlockEntity}.
 */
public class InfoGlassPaneBlock extends IronBarsBlock implements EntityBlock {
    /**
     * Decoded panes come from the one-argument constructor and have no colour.
     */
    public static final MapCodec<InfoGlassPaneBlock> CODEC = simpleCodec(InfoGlassPaneBlock::new);

    /** Block entity type used by panes. Set at registration. */
    public static BlockEntityType<InfoGlassBlockEntity> BE_TYPE;

    @Nullable private final DyeColor color; // non-null for the stained variant
    public InfoGlassPaneBlock(BlockBehaviour.Properties settings) { this(settings, null); }
    public InfoGlassPaneBlock(BlockBehaviour.Properties settings, @Nullable DyeColor color) {
        super(settings);
        this.color = color;
    }
    @Nullable public DyeColor color() { return color; }

    @Override
    public MapCodec<? extends IronBarsBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is chosen in the InfoGlassBlockEntity constructor from this
        // block's class.
        return new InfoGlassBlockEntity(pos, state);
    }

    /**
     * Face culling against related panes (info-glass panes, vanilla stained panes and plain glass
     * panes): vertical faces always cull; a horizontal face culls when both panes connect towards
     * each other. Everything else defers to {@code super}.
     */
    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction side) {
        Block nb = neighbor.getBlock();
        boolean kin = nb instanceof InfoGlassPaneBlock
                || nb instanceof StainedGlassPaneBlock
                || neighbor.is(Blocks.GLASS_PANE);
        if (kin) {
            // Up and down faces between stacked kin panes are never drawn, so a column of panes
            // reads as one sheet.
            if (!side.getAxis().isHorizontal()) return true;
            // Every kin pane carries the same connection properties. The neighbour's flag is read
            // on the opposite side: for side EAST this pane must connect east and the neighbour
            // west.
            if (state.getValue(PROPERTY_BY_DIRECTION.get(side))
                    && neighbor.getValue(PROPERTY_BY_DIRECTION.get(side.getOpposite()))) return true;
        }
        // Non-kin neighbours, and kin panes not joined to each other, fall back to the
        // IronBarsBlock rule.
        return super.skipRendering(state, neighbor, side);
    }
}
