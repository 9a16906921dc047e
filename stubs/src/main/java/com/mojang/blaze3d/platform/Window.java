// Stand-in for com.mojang.blaze3d.platform.Window: holds only what vectoritems calls. No real window: a handle and a size.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle = 1L;
    private int width, height;
    private double guiScale = 2.0;

    public Window(int width, int height) { this.width = width; this.height = height; }

    public long getWindow() { return handle; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
