package technologies.next.items.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

import technologies.next.items.PlasmaBoltEntity;

/**
 * Renderer for {@link PlasmaBoltEntity}: a cross-shaped streak of two crossed quads along the
 * bolt's heading, with an ice sheath, a white-hot core and a fading tail, drawn untextured in the
 * lightning buffer.
 */
public class PlasmaBoltRenderer extends EntityRenderer<PlasmaBoltEntity> {

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("vectoritems", "textures/block/sentry_turret.png");

    // Local frame is forward = +X (after the yaw/pitch rotations).
    private static final float CORE_R   = 0.055f; // white-hot core half-width
    private static final float SHEATH_R = 0.140f; // ice sheath half-width
    private static final float BOLT_HALF = 0.40f; // half-length of the bolt head
    private static final float TAIL_STEP = 0.55f; // length of each tail segment
    private static final int   TAIL_SEGMENTS = 3; // faded segments behind the head

    public PlasmaBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No ground shadow under the bolt.
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(PlasmaBoltEntity entity) {
        return TEX;
    }

    @Override
    public void render(PlasmaBoltEntity e, float yaw, float tickDelta, PoseStack ms,
                       MultiBufferSource vcp, int light) {
        ms.pushPose();
        // align the model's +X with the bolt's heading
        ms.mulPose(Axis.YP.rotationDegrees(Mth.lerp(tickDelta, e.yRotO, e.getYRot()) - 90f));
        // Pitch is applied after yaw, so it tilts the already-turned +X axis.
        ms.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(tickDelta, e.xRotO, e.getXRot())));

        Matrix4f m = ms.last().pose();
        VertexConsumer vc = vcp.getBuffer(RenderType.lightning());

        float[] ice = HoloTheme.iceF();

        // Fading tail chain behind the head: farther segments are thinner and fainter.
        for (int i = TAIL_SEGMENTS; i >= 1; i--) {
            float x1 = -BOLT_HALF - TAIL_STEP * (i - 1);
            float x0 = x1 - TAIL_STEP;
            float k = 1f - i / (float) (TAIL_SEGMENTS + 1);
            rod(vc, m, x0, x1, SHEATH_R * k * 0.8f, ice[0], ice[1], ice[2], 0.34f * k);
        }

        // Bolt head: ice sheath + white-hot core along +X.
        rod(vc, m, -BOLT_HALF, BOLT_HALF, SHEATH_R, ice[0], ice[1], ice[2], 0.55f);
        // The core starts 0.08 behind the sheath's back end, so only sheath shows there.
        rod(vc, m, -BOLT_HALF + 0.08f, BOLT_HALF, CORE_R, 1f, 1f, 1f, 0.95f);

        ms.popPose();
    }

    /**
     * Two crossed quads (in the XY and XZ planes) spanning x0..x1 with half-width r. Nothing is
     * emitted when the colour is nearly transparent or the span is empty.
     */
    private static void rod(VertexConsumer vc, Matrix4f m, float x0, float x1, float r,
                            float cr, float cg, float cb, float a) {
        // Near-transparent or zero-length rods emit no vertices, and the four-vertex groups stay
        // complete.
        if (a <= 0.004f || x1 - x0 <= 0.0001f) return;
        // XY plane
        vc.addVertex(m, x0, -r, 0).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, -r, 0).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1,  r, 0).setColor(cr, cg, cb, a);
        vc.addVertex(m, x0,  r, 0).setColor(cr, cg, cb, a);
        // XZ plane
        vc.addVertex(m, x0, 0, -r).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, 0, -r).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, 0,  r).setColor(cr, cg, cb, a);
        vc.addVertex(m, x0, 0,  r).setColor(cr, cg, cb, a);
    }
}
