/*
 * While a CamView view is open, it cancels GameRenderer.bobView at its head, so the lens view does
 * not sway with the player's walk. Before cancelling, it marks the bob hook live in CamView.
 */
package technologies.next.items.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.items.client.CamView;

/** No view bobbing while looking through a camera. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void vectoritems$noBob(PoseStack ms, float partialTick, CallbackInfo ci) {
        if (!CamView.active()) return;
        CamView.markBobHookLive();
        ci.cancel();
    }
}
