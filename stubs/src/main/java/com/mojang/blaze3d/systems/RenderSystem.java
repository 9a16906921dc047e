// Stand-in for com.mojang.blaze3d.systems.RenderSystem: holds only what vectoritems calls. No GL device: the current shader and blend function are recorded, other state calls do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    /**
     * This projection is fixed. The game's RenderSystem holds whatever projection the renderer
     * last set.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f(), PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 512f);
    private static ShaderInstance shader;

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() { blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { host.RenderLog.state("blend " + src + " " + dst); }
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void depthMask(boolean b) {}

    /**
     * The supplier is called at once here. The game's RenderSystem defers the call when it is made
     * off the render thread.
     */
    public static void setShader(Supplier<ShaderInstance> s) { shader = s.get(); }
    public static String shaderName() { return shader == null ? "none" : shader.getName(); }
    public static void setShaderTexture(int unit, ResourceLocation id) {}
    public static void setShaderTexture(int unit, int glId) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
}
