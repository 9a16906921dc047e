// Stand-in for net.minecraft.client.gui.screens.Screen: holds only what vectoritems calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Called by the game when the screen opens or the window resizes. */
    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc; this.font = mc.font; this.width = width; this.height = height;
        clearWidgets();
        init();
    }
    protected void init() {}

    protected <T extends Button> T addRenderableWidget(T w) { widgets.add(w); return w; }
    protected void clearWidgets() { widgets.clear(); }
    public List<Button> widgets() { return List.copyOf(widgets); }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Button b : widgets) if (b.visible) {
            g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight(), 0xFF404040);
            g.drawCenteredString(font, b.getMessage(), b.getX() + b.getWidth() / 2, b.getY() + (b.getHeight() - 8) / 2, 0xFFFFFF);
        }
    }
    /**
     * Draws nothing here, while the game dims or blurs what lies behind the screen.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(double x, double y, int button) {
        for (Button b : List.copyOf(widgets)) if (b.active && b.isMouseOver(x, y) && button == 0) { b.onPress(); return true; }
        return false;
    }
    public boolean mouseReleased(double x, double y, int button) { return false; }
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return false; }
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) { onClose(); return true; }
        return false;
    }
    public boolean shouldCloseOnEsc() { return true; }
    public boolean isPauseScreen() { return true; }
    public void onClose() { minecraft.setScreen(null); }
    public void removed() {}
    public void tick() {}

    public static boolean hasShiftDown() {
        long w = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(w, InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(w, InputConstants.KEY_RSHIFT);
    }
}
