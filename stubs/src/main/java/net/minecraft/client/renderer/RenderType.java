// Stand-in for net.minecraft.client.renderer.RenderType: holds only what vectoritems calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A way of drawing (format, mode, blending); one object per kind, compared by identity. */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    private static final RenderType CUTOUT = new RenderType("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private static final RenderType LIGHTNING = new RenderType("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * Holds no setup or clear steps, so blending, shader and texture state exist here only as the
     * name.
     */
    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) { this.name = name; this.format = format; this.mode = mode; }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutout() { return CUTOUT; }
    public static RenderType translucent() { return TRANSLUCENT; }
    public static RenderType debugQuads() { return DEBUG_QUADS; }
    public static RenderType lightning() { return LIGHTNING; }
    public static RenderType lines() { return LINES; }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    /**
     * Only the name; the game's composite types also print their state.
     */
    @Override public String toString() { return name; }
}
