/*
 * A small pedestal block with a fixed 2 px outline that creates a VectorOrbBlockEntity. Empty-hand
 * use, with the main hand holding cyan, white or red dye or nothing, asks the block entity to step
 * its tint and reports the result on the server.
 */
package technologies.next.items;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Vector orb: a 2 px pedestal; the orb above it is drawn by the client renderer. Right-clicking
 *  with cyan, white or red dye, or with an empty hand, cycles the orb's tint. */
public class VectorOrbBlock extends BaseEntityBlock {
    public static final MapCodec<VectorOrbBlock> CODEC = simpleCodec(VectorOrbBlock::new);
    /**
     * The footprint is 12 by 12 px, inset 2 px on each side, and 2 px tall.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 2, 14);

    public VectorOrbBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VectorOrbBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // Without the orb's block entity there is no tint to change, so the use passes.
        if (!(world.getBlockEntity(pos) instanceof VectorOrbBlockEntity be)) return InteractionResult.PASS;
        // Only the main hand is checked, whichever hand triggered the use.
        ItemStack held = player.getMainHandItem();
        // Which of the accepted items is held does not pick the tint; any of them, or an empty
        // hand, just advances the cycle by one.
        boolean dye = held.is(Items.CYAN_DYE) || held.is(Items.WHITE_DYE) || held.is(Items.RED_DYE) || held.isEmpty();
        if (!dye) return InteractionResult.PASS;
        // The client returns success early; the tint changes only on the server.
        if (world.isClientSide) return InteractionResult.SUCCESS;

        // The returned index picks the name below, so it must stay within 0..3 to match the four
        // names.
        int t = be.cycleTint();
        String[] name = {"AMBER", "CYAN", "WHITE", "RED"};
        player.displayClientMessage(Component.literal("ORB  TINT  " + name[t]).withStyle(ChatFormatting.AQUA), true);
        // The chime plays for nearby players after the tint has changed.
        world.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.4f, 1.6f);
        return InteractionResult.SUCCESS;
    }
}
