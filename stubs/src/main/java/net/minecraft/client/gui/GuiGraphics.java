// Stand-in for net.minecraft.client.gui.GuiGraphics: holds only what vectoritems calls. Drawing is recorded.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final int width, height;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(int width, int height) { this.width = width; this.height = height; }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    public void fill(int x0, int y0, int x1, int y1, int color) { host.RenderLog.fill(x0 + "," + y0 + "," + x1 + "," + y1 + "#" + Integer.toHexString(color)); }
    public void renderOutline(int x, int y, int w, int h, int color) { host.RenderLog.fill("outline " + x + "," + y + "," + w + "," + h); }
    public int drawString(Font font, String s, int x, int y, int color) { return drawString(font, s, x, y, color, true); }
    public int drawString(Font font, String s, int x, int y, int color, boolean shadow) {
        host.RenderLog.text(s);
        return x + font.width(s);
    }
    public void drawCenteredString(Font font, String s, int x, int y, int color) { drawString(font, s, x - font.width(s) / 2, y, color); }
    public void drawCenteredString(Font font, Component c, int x, int y, int color) { drawCenteredString(font, c.getString(), x, y, color); }
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {
        host.RenderLog.fill("blit " + tex + " " + w + "x" + h);
    }
    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int tw, int th) {
        host.RenderLog.fill("blit " + tex + " " + w + "x" + h);
    }
    /**
     * Does nothing here, so nothing is clipped, while the game limits drawing to this rectangle
     * until disableScissor.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}
}
