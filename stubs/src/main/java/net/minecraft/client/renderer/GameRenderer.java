// Stand-in for net.minecraft.client.renderer.GameRenderer: holds only what vectoritems calls.
package net.minecraft.client.renderer;

import java.util.Map;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/** One frame: block entities, entities, the world-render callbacks, the HUD and the open screen, all recorded. */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.POSITION_TEX);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);

    private final Camera mainCamera = new Camera();
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers = Map.of();

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }

    public Camera getMainCamera() { return mainCamera; }
    public void reloadBlockEntityRenderers() { blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(); }
    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers() { return blockEntityRenderers; }

    public static int lightAt(ClientLevel level, BlockPos p) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, p), level.getBrightness(LightLayer.SKY, p));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(Minecraft mc, float pt) {
        ClientLevel level = mc.level;
        // Returns before drawing anything, an open screen included, when no world is joined, while
        // the game still draws an open screen such as the title screen then.
        if (level == null || mc.player == null) return;
        mc.setPartialTick(pt);
        mainCamera.setup(level, mc.player, false, false, pt);
        mc.getEntityRenderDispatcher().prepare(mainCamera);
        Vec3 cam = mainCamera.getPosition();
        PoseStack ms = new PoseStack();
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(786432));

        for (LevelChunk c : level.getChunkSource().loadedChunks()) {
            for (BlockEntity be : c.getBlockEntities().values()) {
                BlockEntityRenderer r = blockEntityRenderers.get(be.getType());
                if (r == null) continue;
                BlockPos p = be.getBlockPos();
                // Here shouldRenderOffScreen skips the distance test and shouldRender is never
                // asked, while the game always calls shouldRender (whose default is this same
                // distance test) and uses shouldRenderOffScreen only to bypass frustum culling.
                if (!r.shouldRenderOffScreen(be) && Vec3.atCenterOf(p).distanceToSqr(cam) > (double) r.getViewDistance() * r.getViewDistance()) continue;
                host.RenderLog.section(r.getClass().getSimpleName());
                ms.pushPose();
                ms.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
                r.render(be, pt, ms, buffers, lightAt(level, p), OverlayTexture.NO_OVERLAY);
                ms.popPose();
                buffers.endBatch();
            }
        }
        for (Entity e : level.getAllEntities()) {
            if (e == mc.player) continue;
            host.RenderLog.section("entity " + net.minecraft.world.entity.EntityType.getKey(e.getType()));
            Vec3 at = e.getPosition(pt);
            mc.getEntityRenderDispatcher().render(e, at.x - cam.x, at.y - cam.y, at.z - cam.z, e.getViewYRot(pt), pt, ms, buffers,
                    lightAt(level, e.blockPosition()));
            buffers.endBatch();
        }
        host.RenderLog.section("world AFTER_ENTITIES");
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext() {
            @Override public Camera camera() { return mainCamera; }
            @Override public PoseStack matrixStack() { return ms; }
            @Override public MultiBufferSource consumers() { return buffers; }
            @Override public DeltaTracker tickCounter() { return DeltaTracker.of(pt); }
            @Override public ClientLevel world() { return level; }
        });
        buffers.endBatch();

        GuiGraphics g = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        if (!mc.options.hideGui) {
            host.RenderLog.section("hud");
            HudRenderCallback.EVENT.invoker().onHudRender(g, DeltaTracker.of(pt));
        }
        if (mc.screen != null) {
            host.RenderLog.section("screen " + mc.screen.getClass().getSimpleName());
            // The mouse is always placed at the GUI centre here, while the game passes the real
            // cursor position.
            mc.screen.render(g, g.guiWidth() / 2, g.guiHeight() / 2, pt);
        }
        host.RenderLog.section("");
    }
}
