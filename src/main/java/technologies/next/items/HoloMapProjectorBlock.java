/*
 * Defines a projector plinth block that faces the player who places it. Its one fixed outline also
 * serves as collision, and it creates the block entity that projects the map. Each block instance
 * carries a span multiplier: 1.0 from the constructor, or a chosen value through sized. On
 * right-click, the server asks the block entity to reset its map offset when the player is
 * sneaking, and otherwise consumes the click without change.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Holo map projector base: a flat plinth whose block entity projects the map.
 *  The {@code span} variant uses the same block with a different span multiplier. */
public class HoloMapProjectorBlock extends BaseEntityBlock {
    public static final MapCodec<HoloMapProjectorBlock> CODEC = simpleCodec(HoloMapProjectorBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The posts sit at all four corners and the plinth and stage are centred, so the shape looks
     * the same at every facing and needs no rotated copies.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 0, 0, 16, 4, 16),       // plinth
            Block.box(1, 4, 1, 15, 5.5, 15),     // stage
            Block.box(0, 4, 0, 3.5, 7, 3.5),     // corner posts
            Block.box(12.5, 4, 0, 16, 7, 3.5),
            Block.box(0, 4, 12.5, 3.5, 7, 16),
            Block.box(12.5, 4, 12.5, 16, 7, 16));

    /** Span multiplier of this projector; 1.0 for the base block. */
    private float spanMul = 1.0f;

    /**
     * Returns the multiplier set by sized, or 1.0 when the block came from the plain constructor.
     */
    public float span() { return spanMul; }

    /** Variant factory with a given span multiplier. */
    public static HoloMapProjectorBlock sized(BlockBehaviour.Properties settings, float span) {
        HoloMapProjectorBlock b = new HoloMapProjectorBlock(settings);
        // The multiplier is set after construction, so it belongs to this block instance and is
        // not part of any block state.
        b.spanMul = span;
        return b;
    }

    public HoloMapProjectorBlock(BlockBehaviour.Properties settings) {
        super(settings);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Taking the opposite of the player's horizontal direction turns the front toward the
        // player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new HoloMapProjectorBlockEntity(pos, state); }

    // Sneak-right-click returns the map offset home; a plain right-click is consumed.
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(world.getBlockEntity(pos) instanceof HoloMapProjectorBlockEntity be)) return InteractionResult.PASS;
        // Clients only report success; the offset reset, the sound and the message all happen on
        // the server.
        if (world.isClientSide) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            be.home();
            world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.55f, 0.72f);
            // Passing true shows the message above the hotbar instead of in chat.
            player.displayClientMessage(Component.translatable("message.vectoritems.map_offset_home")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return InteractionResult.SUCCESS;
    }
}
