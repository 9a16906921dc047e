/*
 * A full-cube glass block that also carries a block entity. Each placed block gets its own
 * InfoGlassBlockEntity, draws its model, hides faces against glass-family neighbours, and lets
 * light and skylight pass like glass. The dye colour is only stored and returned by color(). The
 * codec decodes through the one-argument constructor, so a decoded block has a null colour.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.TintedGlassBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A full info-glass block carrying an {@link InfoGlassBlockEntity}, optionally stained with a
 * dye colour. Renders and lights like glass.
 */
public class InfoGlassBlock extends BaseEntityBlock {
    public static final MapCodec<InfoGlassBlock> CODEC = simpleCodec(InfoGlassBlock::new);
    @Nullable private final DyeColor color; // non-null for the stained variant
    /**
     * Delegates with a null colour, which gives the plain, unstained variant.
     */
    public InfoGlassBlock(BlockBehaviour.Properties settings) { this(settings, null); }
    public InfoGlassBlock(BlockBehaviour.Properties settings, @Nullable DyeColor color) {
        super(settings);
        this.color = color;
    }
    @Nullable public DyeColor color() { return color; }
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every block of this type gets a block entity; InfoGlassBlockEntity picks the full-block
        // entity type for it, because this block is not a pane.
        return new InfoGlassBlockEntity(pos, state);
    }
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL makes the baked block model draw, so the glass does not depend on the block-entity
        // base class's default render shape.
        return RenderShape.MODEL;
    }
    /**
     * Cull the face against another info-glass block, regular {@code minecraft:glass}, any
     * {@link StainedGlassBlock} and tinted glass; otherwise defer to {@code super}.
     */
    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction side) {
        Block nb = neighbor.getBlock();
        // Any match hides this block's face toward that neighbour. For example, two info-glass
        // blocks side by side hide their shared faces in both directions, so no inner seam shows.
        return nb instanceof InfoGlassBlock || neighbor.is(Blocks.GLASS) || nb instanceof StainedGlassBlock
                || nb instanceof TintedGlassBlock || super.skipRendering(state, neighbor, side);
    }
    // Glass-like: no visual shape, full brightness, transparent to skylight.
    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) {
        return 1.0f;
    }
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        return true;
    }
}
