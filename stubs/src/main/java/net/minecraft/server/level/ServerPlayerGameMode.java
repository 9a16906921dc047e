// Stand-in for net.minecraft.server.level.ServerPlayerGameMode: holds only what vectoritems calls.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** How a player's right-click on a block plays out on one side (the client predicts the same steps). */
public final class ServerPlayerGameMode {
    private ServerPlayerGameMode() {}

    /**
     * The use listeners first (a non-PASS answer ends the use); then, unless sneaking with something in hand,
     * the block's {@code useItemOn} and — when it passes to the default on the main hand — {@code useWithoutItem};
     * last the held item's {@code useOn} (a block item places its block).
     */
    public static InteractionResult useItemOn(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        InteractionResult cb = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (cb != InteractionResult.PASS) return cb;
        return useWithoutCallback(player, level, hand, hit);
    }

    public static InteractionResult useWithoutCallback(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean hasItem = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && hasItem)) {
            ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.result().consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult r = stack.getItem().useOn(new UseOnContext(player, hand, hit));
        if (player.getAbilities().instabuild && stack.getCount() < count) stack.setCount(count);
        return r;
    }
}
