// Stand-in for net.minecraft.client.gui.Font: holds only what vectoritems calls.
package net.minecraft.client.gui;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

/** A fixed-width font: every glyph 6 units wide (5 + spacing), lines 9 high. Text drawn is recorded. */
public class Font {
    public final int lineHeight = 9;

    /**
     * Every code point counts 6 units here, while the game sums each glyph's own advance, so
     * widths differ for most text.
     */
    public int width(String s) { return s == null ? 0 : s.codePointCount(0, s.length()) * 6; }
    public int width(Component c) { return width(c.getString()); }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                           DisplayMode mode, int background, int light) {
        host.RenderLog.text(text);
        return (int) x + width(text);
    }
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                           DisplayMode mode, int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
