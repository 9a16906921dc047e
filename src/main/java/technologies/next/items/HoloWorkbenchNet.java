package technologies.next.items;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Use rules for the holographic workbench.
 *
 * <ul>
 *   <li>main hand, <b>shift</b>, holding an item, on any bench cell, on its <b>top face</b> →
 *       deposit the held item on the grid cell that was hit (in creative a copy is deposited).</li>
 * </ul>
 *
 * Any other interaction passes.
 */
public final class HoloWorkbenchNet {
    private HoloWorkbenchNet() {
    }

    public static void register() {
        // Checks run cheapest first and every mismatch returns PASS, so normal use, block
        // placement and other handlers are untouched unless all conditions hold.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (hand != InteractionHand.MAIN_HAND
                    || !player.isShiftKeyDown()) return InteractionResult.PASS;
            ItemStack stack = player.getItemInHand(hand);
            if (stack.isEmpty()) return InteractionResult.PASS;
            BlockPos pos = hit.getBlockPos();
            BlockState state = world.getBlockState(pos);
            if (!(state.getBlock() instanceof HoloWorkbenchBlock)) return InteractionResult.PASS;
            // Load only via the top face.
            if (hit.getDirection() != Direction.UP) return InteractionResult.PASS;
            // The client stops here with SUCCESS; the deposit, sound and messages run only on the
            // server.
            if (world.isClientSide) return InteractionResult.SUCCESS;

            // Any cell of the bench resolves to its core cell, which holds the block entity.
            BlockPos core = HoloWorkbenchBlock.corePos(state, pos);
            if (!(world.getBlockEntity(core) instanceof HoloWorkbenchBlockEntity be))
                return InteractionResult.PASS;

            be.ensureResolved();
            int target = HoloWorkbenchBlock.cellAt(state, pos, hit); // grid cell from the face hit
            Component name = stack.getHoverName().copy(); // taken before the deposit may empty the stack
            // In creative a copy is deposited, so the held stack stays as it is.
            ItemStack src = player.getAbilities().instabuild ? stack.copy() : stack;
            int slot = be.deposit(src, target);
            // A negative slot means no room; the use is still consumed, so nothing else happens
            // with the held item.
            if (slot < 0) {
                player.displayClientMessage(Component.translatable("message.vectoritems.bench_full")
                        .withStyle(ChatFormatting.AQUA), true);
                return InteractionResult.SUCCESS;
            }
            // With a null player the chime plays for everyone nearby, the user included.
            world.playSound(null, core, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.5f, 1.5f);
            player.displayClientMessage(
                    Component.translatable("message.vectoritems.bench_loaded", name)
                            .withStyle(ChatFormatting.AQUA), true);
            return InteractionResult.SUCCESS;
        });
    }
}
