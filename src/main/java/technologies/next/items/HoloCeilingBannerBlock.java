/*
 * Places a horizontally facing block under a ceiling. It is turned toward the player on placement
 * and refused when the block above cannot support its centre from below. If that support is lost,
 * a neighbour update from above replaces it with air. Its outline is one NORTH-built shape rotated
 * into a lookup table per facing, and it has no collision. The banner's block entity carries the
 * colour theme. Dye clicks are handed to HoloDisplayBlockEntity.useDye, while an empty-hand click
 * reports both facings and the current theme.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ceiling-hung holo banner with two display faces; it needs a supporting block
 *  above it, and its theme is changed by right-clicking with dye. */
public class HoloCeilingBannerBlock extends BaseEntityBlock {

    public static final MapCodec<HoloCeilingBannerBlock> CODEC = simpleCodec(HoloCeilingBannerBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Display dimensions in blocks. */
    public static final float SCREEN_W = 1.2F;
    public static final float SCREEN_H = 0.42F;
    /** Y of the hanger pivot, in model units. */
    public static final float PIVOT_Y = 14.2F;

    /** Y of the display plate's top edge, in model units. */
    public static final float PLATE_TOP = 11.0F;

    /** Outline shapes per horizontal facing, built from the NORTH shape. */
    private static final Map<Direction, VoxelShape> SHAPES = spin(Shapes.or(
            Block.box(3.5, 15, 6.0, 12.5, 16, 10.0),              /* ceiling mount */
            Block.box(6.5, PIVOT_Y, 7.0, 9.5, 15, 9.0),           /* hanger */
            Block.box(4.6, 11, 7.6, 5.4, PIVOT_Y, 8.4),           /* left rod */
            Block.box(10.6, 11, 7.6, 11.4, PIVOT_Y, 8.4),         /* right rod */
            Block.box(0.0, 4.28F, 7.2, 16.0, 11.0, 8.8)           /* display plate */));

    /** Rotated copies of a NORTH shape for each horizontal facing. */
    private static Map<Direction, VoxelShape> spin(VoxelShape north) {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            // UP and DOWN are skipped, so the map has exactly four keys, which matches the values
            // FACING can take.
            if (d.getAxis() != Direction.Axis.Y) {
                out.put(d, rotateY(north, d));
            }
        }
        return out;
    }

    private static VoxelShape rotateY(VoxelShape shape, Direction dir) {
        // The one-element array holds the running union because the lambda cannot reassign a local
        // variable.
        VoxelShape[] acc = {Shapes.empty()};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double ax0, az0, ax1, az1;
            switch (dir) {
                // Quarter turn, mapping (x, z) to (1 - z, x) with mins and maxes swapped. The
                // plate's NORTH z range 0.45 to 0.55 with x from 0 to 1 becomes x 0.45 to 0.55
                // with z from 0 to 1.
                case EAST -> {
                    ax0 = 1 - z1;
                    az0 = x0;
                    ax1 = 1 - z0;
                    az1 = x1;
                }
                // Half turn, mirroring both axes, so each new minimum is 1 minus the old maximum.
                case SOUTH -> {
                    ax0 = 1 - x1;
                    az0 = 1 - z1;
                    ax1 = 1 - x0;
                    az1 = 1 - z0;
                }
                // Quarter turn the other way, mapping (x, z) to (z, 1 - x).
                case WEST -> {
                    ax0 = z0;
                    az0 = 1 - x1;
                    ax1 = z1;
                    az1 = 1 - x0;
                }
                // NORTH keeps the boxes unchanged.
                default -> {
                    ax0 = x0;
                    az0 = z0;
                    ax1 = x1;
                    az1 = z1;
                }
            }
            acc[0] = Shapes.or(acc[0], Shapes.box(ax0, y0, az0, ax1, y1, az1));
        });
        // Merges the unioned boxes into a compact shape.
        return acc[0].optimize();
    }

    public HoloCeilingBannerBlock(BlockBehaviour.Properties settings) {
        super(settings);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING});
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        /* Face the player. */
        BlockState st = this.defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        // Applies the same support rule as canSurvive. Returning null cancels the placement.
        return st.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? st : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader world, BlockPos pos) {
        // The block above must present a face whose shape covers the centre of its underside.
        return Block.canSupportCenter(world, pos.above(), Direction.DOWN);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        // Reacts only to changes from the block above. Losing support turns the banner into air.
        return direction == Direction.UP && !state.canSurvive(world, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation chosen for the current facing; for example, a
        // front-back mirror of NORTH turns it to SOUTH.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Every horizontal facing has an entry, so this lookup never returns null for a valid
        // state.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        /* No collision: entities pass through the banner. */
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HoloCeilingBannerBlockEntity(pos, state);
    }

    /* Right-clicking with a colour dye changes the banner's theme. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The "BANNER" label prefixes the feedback text. Non-dye items pass through to default
        // handling, which reaches useWithoutItem.
        return HoloDisplayBlockEntity.useDye(stack, world, pos, player, "BANNER");
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success, and the server does the work.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Falls back to theme 0 (white) if the block entity is missing or of another kind.
        int theme = world.getBlockEntity(pos) instanceof HoloDisplayBlockEntity be ? be.theme() : 0;
        Direction f = state.getValue(FACING);
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_STEP, SoundSource.BLOCKS, 0.4F, 1.5F);
        // A banner facing north reports "NORTH / SOUTH". The true flag shows the text on the
        // action bar instead of in chat.
        player.displayClientMessage(Component.literal("BANNER  DUAL FACE  "
                + f.getSerializedName().toUpperCase() + " / "
                + f.getOpposite().getSerializedName().toUpperCase()
                + "  \u00b7  THEME " + HoloDisplayBlockEntity.themeName(theme))
                .withStyle(ChatFormatting.AQUA), true);
        return InteractionResult.SUCCESS;
    }
}
