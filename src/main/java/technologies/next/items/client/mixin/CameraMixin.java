/*
 * Runs at the end of the game's Camera.setup each frame, after the normal eye and third-person
 * placement has been applied, so its changes are the ones that last. While CamView reports an open
 * view that has a lens position, it replaces the camera's rotation and position with the viewed
 * camera's. It then tells CamView that this hook took effect.
 */
package technologies.next.items.client.mixin;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import technologies.next.items.client.CamView;

/** While a camera view is open, each frame is seen from the viewed camera's lens instead of the player's eyes. */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Inject(method = "setup", at = @At("TAIL"))
    private void vectoritems$camView(BlockGetter level, Entity entity, boolean detached, boolean mirrored,
                                     float partialTick, CallbackInfo ci) {
        if (!CamView.active()) return;
        Vec3 p = CamView.viewPos(partialTick);
        // With no lens position, the player's own view stays in place for this frame.
        if (p == null) return;
        setRotation(CamView.viewYaw(partialTick), CamView.viewPitch(partialTick));
        setPosition(p);
        // This is reached only after both overrides, so the mark means the frame really was moved.
        CamView.markCameraHookLive();
    }
}
