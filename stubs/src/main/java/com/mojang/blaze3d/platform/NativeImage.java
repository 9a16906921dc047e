// Stand-in for com.mojang.blaze3d.platform.NativeImage: holds only what vectoritems calls.
package com.mojang.blaze3d.platform;

/** Pixels in ABGR order, as the game keeps them. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; this.pixels = new int[width * height]; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setPixelRGBA(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }
    @Override public void close() { pixels = new int[0]; }
}
