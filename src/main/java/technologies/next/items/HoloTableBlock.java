/*
 * A stateless low table block: it has a fixed 4 px slab outline and renders its model. It creates
 * a HoloTableBlockEntity for each placed block.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Holo table: a low table top; {@link HoloTableBlockEntity} carries the terrain hologram
 *  drawn by the client renderer, whose base ring overhangs the top. */
public class HoloTableBlock extends BaseEntityBlock {
    public static final MapCodec<HoloTableBlock> CODEC = simpleCodec(HoloTableBlock::new);
    /**
     * The slab covers the full 16 by 16 footprint and is 4 px tall. With no collision override,
     * this same box also serves as the collision shape.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    public HoloTableBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * BaseEntityBlock renders nothing by default, so MODEL makes the block model visible.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloTableBlockEntity(pos, state);
    }
}
