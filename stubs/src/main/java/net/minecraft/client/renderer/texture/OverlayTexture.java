// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture: holds only what vectoritems calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    public static final int NO_OVERLAY = 10 << 16;
}
