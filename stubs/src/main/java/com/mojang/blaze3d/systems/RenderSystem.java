// Stand-in for com.mojang.blaze3d.systems.RenderSystem: holds only what vectoritems calls. No GL device: state is recorded.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    private static final Matrix4f MODEL_VIEW = new Matrix4f(), PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 512f);
    private static ShaderInstance shader;
    private static boolean blend, cull = true, depthTest = true, depthMask = true;
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final Object[] SHADER_TEXTURES = new Object[12];

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() { blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); }
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) { host.RenderLog.state("blend " + src + " " + dst); }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void enableDepthTest() { depthTest = true; }
    public static void depthMask(boolean b) { depthMask = b; }

    public static void setShader(Supplier<ShaderInstance> s) { shader = s.get(); }
    public static String shaderName() { return shader == null ? "none" : shader.getName(); }
    public static void setShaderTexture(int unit, ResourceLocation id) { SHADER_TEXTURES[unit] = id; }
    public static void setShaderTexture(int unit, int glId) { SHADER_TEXTURES[unit] = glId; }
    public static void setShaderColor(float r, float g, float b, float a) { SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a; }
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }
}
