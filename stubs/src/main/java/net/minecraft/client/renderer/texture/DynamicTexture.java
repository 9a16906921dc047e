// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture: holds only what vectoritems calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture the game writes itself; upload() would send its pixels to the GPU, here it counts. */
public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(int width, int height, boolean clear) { pixels = new NativeImage(width, height, clear); }

    public NativeImage getPixels() { return pixels; }
    public void upload() { uploads++; }
    public int uploads() { return uploads; }
    @Override public void close() { if (pixels != null) pixels.close(); pixels = null; }
}
