/*
 * Builds a glass-style heads-up panel for the game client: palette lookups turn a theme index into
 * packed RGB roles, and geometry helpers (glass, edges, corners, ticks, bars) write
 * position-colour quads into a BufferBuilder. That builder must be opened with begin and closed
 * with end, so the blend and depth state set there covers every quad. Text helpers draw rows of
 * {text, role key} pairs, and colOf maps each key to an ARGB colour from the same palette. The
 * cell builders read live player, world and client state and return such row arrays, sharing trim,
 * compass and entityName for formatting. fresnel and facingCamera both find the face normal by
 * pushing two local points through the current pose matrix.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared renderer for the glass heads-up layout: theme palettes, the
 * translucent pane body, frame chrome, text and the panel builders for live data.
 */
public final class HoloScreenDraw {
    /**
     * Only static helpers live here, so instances are blocked.
     */
    private HoloScreenDraw() {
    }

    // ---- themes ------------------------------------------------------------------------------

    /** Palette role index: 0 ice, 1 white, 2 ink, 3 hot. */
    public static final int R_ICE = 0;
    public static final int R_WHITE = 1;
    public static final int R_INK = 2;
    public static final int R_HOT = 3;

    /** [theme][role] packed rgb, roles ordered ice, white, ink, hot */
    private static final int[][] THEMES = {
            {15528694, 16185594, 12175056, 16756796},
            {16738886, 16771292, 13146978, 16761404},
            {6086806, 14874858, 7907982, 15261278},
            {6995176, 14479096, 7247536, 15233480},
    };

    public static int[] palette(int theme) {
        // A theme outside 0..3, negative included, falls back to row 0 (R_ICE is reused here as a
        // row index). The row array itself is returned, not a copy, so writing into it changes
        // that theme for every caller.
        return THEMES[theme >= 0 && theme < THEMES.length ? theme : R_ICE];
    }

    /** Packed rgb of the given role -> [r,g,b] floats. */
    public static float[] palF(int[] pal, int role) {
        // Role must be 0..3 or indexing throws. Each channel is shifted out and scaled to 0..1,
        // e.g. 0x80FF00 gives [0.502, 1.0, 0.0].
        int c = pal[role];
        return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /** ARGB text colour for a row's role key; unknown keys fall back to dimmed ink. */
    public static int colOf(int[] pal, String key) {
        // Alpha is chosen per key: ice gets 0xF0, white and hot are opaque, and anything else,
        // "ink" included, gets 0xD0. A null key throws NullPointerException from the string
        // switch.
        return switch (key) {
            case "ice" -> 0xF0000000 | pal[R_ICE];
            case "white" -> 0xFF000000 | pal[R_WHITE];
            case "hot" -> 0xFF000000 | pal[R_HOT];
            default -> 0xD0000000 | pal[R_INK];
        };
    }

    // ---- translucent pass --------------------------------------------------------------------

    /** Open the translucent shared-geometry pass used by the glass body. */
    public static BufferBuilder begin() {
        // Culling is turned off so both plates and the edge strips show from either side. Depth
        // writes are turned off so overlapping translucent layers blend rather than hiding one
        // another in the depth buffer.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // QUADS with POSITION_COLOR means every helper must emit vertices in groups of four, each
        // carrying only a position and a colour.
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    public static void end(BufferBuilder b) {
        // The flush happens before the state is restored, so whatever it submits is drawn under
        // the settings from begin. Each begin needs exactly one end, which leaves blend off and
        // culling and depth writes on whatever they were before.
        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * An axis-aligned rectangle at constant z; with culling off the winding order does not affect
     * visibility.
     */
    public static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z, float r, float g, float bl, float a) {
        b.addVertex(m, x0, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, z).setColor(r, g, bl, a);
        b.addVertex(m, x0, y1, z).setColor(r, g, bl, a);
    }

    /** A beveled extrusion side: thin quad spanning depth, emissive colour. */
    public static void edge(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float d, float r, float g, float bl, float a) {
        // The 2D segment (x0,y0)-(x1,y1) is stretched from z=-d to z=+d, giving a strip
        // perpendicular to the face; a zero-length segment gives an invisible quad.
        b.addVertex(m, x0, y0, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, -d).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, d).setColor(r, g, bl, a);
        b.addVertex(m, x0, y0, d).setColor(r, g, bl, a);
    }

    /**
     * Tinted glass: front and back plates, darkened border gradients, bevel-lit
     * edges that brighten at grazing angles and a diagonal specular streak.
     */
    public static void glass(BufferBuilder b, Matrix4f m, float hw, float hh, float ht, float zFront, int[] pal) {
        float[] ic = palF(pal, R_ICE);
        float f2 = fresnel(m);
        // Squaring biases the effects toward grazing views: 0.5 becomes 0.25, and near head-on
        // values shrink toward zero.
        f2 *= f2;
        // front + back plates
        plate(b, m, hw, hh, zFront, 0.040f, 0.070f, 0.090f, 0.100f);
        plate(b, m, hw, hh, -zFront, 0.030f, 0.055f, 0.075f, 0.070f);
        // border shading
        float d = Math.min(hw, hh) * 0.26f, z = zFront + 0.0002f;
        // Each band is darkest at the outer border and fades to zero toward the centre, since the
        // larger alpha is always given to the outer coordinate.
        gradY(b, m, -hw, hh - d, hw, hh, z, 0f, 0.150f);        // top
        gradY(b, m, -hw, -hh, hw, -hh + d, z, 0.070f, 0f);      // bottom
        gradX(b, m, -hw, -hh, -hw + d, hh, z, 0.090f, 0f);      // left
        gradX(b, m, hw - d, -hh, hw, hh, z, 0f, 0.090f);        // right
        // bevel catch lines, brighten with grazing angle
        float lift = 1f + 0.85f * f2;
        edge(b, m, -hw, hh, hw, hh, ht, ic[0], ic[1], ic[2], Math.min(1f, 0.50f * lift));
        edge(b, m, -hw, -hh, hw, -hh, ht, ic[0] * .7f, ic[1] * .7f, ic[2] * .7f, Math.min(1f, 0.38f * lift));
        edge(b, m, -hw, -hh, -hw, hh, ht, ic[0] * .8f, ic[1] * .8f, ic[2] * .8f, Math.min(1f, 0.34f * lift));
        edge(b, m, hw, -hh, hw, hh, ht, ic[0] * .8f, ic[1] * .8f, ic[2] * .8f, Math.min(1f, 0.34f * lift));
        // diagonal specular streak (brightest at grazing angle)
        float sh = 0.150f * f2;
        // The streak is skipped when sh is at most 0.002, which happens when fresnel is below
        // about 0.115, i.e. nearly head-on.
        if (sh > 0.002f) {
            // A further offset puts the streak above the border shading. Its quad runs from the
            // top-left corner down across the face, and alpha falls to zero at the lower-right
            // vertex.
            float zs = zFront + 0.0005f;
            b.addVertex(m, -hw, hh, zs).setColor(1f, 1f, 1f, sh);
            b.addVertex(m, -hw * 0.10f, hh, zs).setColor(1f, 1f, 1f, sh * 0.22f);
            b.addVertex(m, hw * 0.36f, -hh, zs).setColor(1f, 1f, 1f, 0f);
            b.addVertex(m, -hw * 0.54f, -hh, zs).setColor(1f, 1f, 1f, sh * 0.36f);
        }
    }

    private static void plate(BufferBuilder b, Matrix4f m, float hw, float hh, float z,
                              float r, float g, float bl, float a) {
        // Alpha differs slightly per corner for a faint gradient; with a = 0.1 the corners range
        // from 0.092 to 0.108.
        b.addVertex(m, -hw, -hh, z).setColor(r, g, bl, a * 0.94f);
        b.addVertex(m, hw, -hh, z).setColor(r, g, bl, a * 1.05f);
        b.addVertex(m, hw, hh, z).setColor(r, g, bl, a * 0.92f);
        b.addVertex(m, -hw, hh, z).setColor(r, g, bl, a * 1.08f);
    }

    private static void gradY(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                              float a0, float a1) {
        // The colour is a fixed dark tone, independent of the palette. a0 is applied along the y0
        // edge and a1 along the y1 edge.
        b.addVertex(m, x0, y0, z).setColor(0.05f, 0.08f, 0.11f, a0);
        b.addVertex(m, x1, y0, z).setColor(0.05f, 0.08f, 0.11f, a0);
        b.addVertex(m, x1, y1, z).setColor(0.05f, 0.08f, 0.11f, a1);
        b.addVertex(m, x0, y1, z).setColor(0.05f, 0.08f, 0.11f, a1);
    }

    private static void gradX(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z,
                              float a0, float a1) {
        // Same as gradY but across x: a0 is applied along the x0 edge and a1 along the x1 edge.
        b.addVertex(m, x0, y0, z).setColor(0.05f, 0.08f, 0.11f, a0);
        b.addVertex(m, x1, y0, z).setColor(0.05f, 0.08f, 0.11f, a1);
        b.addVertex(m, x1, y1, z).setColor(0.05f, 0.08f, 0.11f, a1);
        b.addVertex(m, x0, y1, z).setColor(0.05f, 0.08f, 0.11f, a0);
    }

    /** How edge-on the face is to the viewer: 0 dead-on, 1 grazing; 0 when degenerate. */
    public static float fresnel(Matrix4f m) {
        // The normal is the image of local (0,0,1) minus the image of the origin, so it carries
        // the matrix scale and is divided by nl. The view vector is -o, which places the camera at
        // the origin of the transformed space.
        Vector3f o = m.transformPosition(new Vector3f(0, 0, 0));
        Vector3f f = m.transformPosition(new Vector3f(0, 0, 1));
        float nx = f.x - o.x, ny = f.y - o.y, nz = f.z - o.z;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float vl = (float) Math.sqrt(o.x * o.x + o.y * o.y + o.z * o.z);
        if (nl < 1e-5f || vl < 1e-5f) return 0f;
        // The result is 1 - |cos| of the angle between normal and view. A face square to the
        // camera gives 0, an edge-on face gives 1, and the absolute value treats back faces like
        // front faces.
        return Mth.clamp(1f - Math.abs((nx * -o.x + ny * -o.y + nz * -o.z) / (nl * vl)), 0f, 1f);
    }

    /** L-shaped brackets at the top-left and bottom-right corners. */
    public static void corners(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                               float z, float len, float t, float a, float[] ic) {
        // y1 is taken as the top edge, so the top-left arm runs right along y1 and the vertical
        // arm runs down from it by len. The bottom-right bracket mirrors this at x1/y0, and ic
        // needs at least three entries.
        quad(b, m, x0, y1 - t / 2, x0 + len, y1 + t / 2, z, ic[0], ic[1], ic[2], a); // TL
        quad(b, m, x0 - t / 2, y1, x0 + t / 2, y1 - len, z, ic[0], ic[1], ic[2], a);
        quad(b, m, x1 - len, y0 - t / 2, x1, y0 + t / 2, z, ic[0], ic[1], ic[2], a); // BR
        quad(b, m, x1 - t / 2, y0, x1 + t / 2, y0 + len, z, ic[0], ic[1], ic[2], a);
    }

    // ---- glyph recipes -----------------------------------------------------------------------

    public static void ticks(BufferBuilder b, Matrix4f m, float x0, float x1, float y, float z, int n,
                             float len, float[] ic, float a) {
        // With fewer than two ticks the spacing divisor n - 1 would be zero, so nothing is drawn.
        if (n < 2) return;
        for (int i = 0; i < n; i++) {
            // Ticks are evenly spaced and include both ends. For example n = 11 from 0 to 1 places
            // them every 0.1, with long ticks at 0, 0.5 and 1.0 because every fifth index uses the
            // full length.
            float x = x0 + (x1 - x0) * i / (n - 1f);
            float l = (i % 5 == 0) ? len : len * 0.5f;
            quad(b, m, x - 0.0012f, y, x + 0.0012f, y + l, z, ic[0], ic[1], ic[2], a);
        }
    }

    public static void bar(BufferBuilder b, Matrix4f m, float x0, float x1, float y, float h, float z,
                           float value, int[] pal) {
        // The dim track keeps 70% of red and 55% of green and blue from the ice colour.
        float[] ic = palF(pal, R_ICE), dim = {ic[0] * 0.7f, ic[1] * 0.55f, ic[2] * 0.55f};
        float v = Mth.clamp(value, 0f, 1f);
        quad(b, m, x0, y, x1, y + h, z, dim[0], dim[1], dim[2], 0.32f);
        // The fill is drawn after the track at the same z, so with depth writes off it blends on
        // top. A value of 0.4 over x0 = 0 and x1 = 0.5 fills to 0.2.
        quad(b, m, x0, y, x0 + (x1 - x0) * v, y + h, z, ic[0], ic[1], ic[2], 0.88f);
    }

    // ---- text --------------------------------------------------------------------------------

    /**
     * Draws tagged rows, shrunk uniformly so the widest row fits within maxW.
     */
    public static void text(PoseStack ms, MultiBufferSource vcp, Font tr, float x, float y, float z,
                            float scale, float maxW, float line, String[][] rows, int[] pal) {
        // Every row needs at least two entries: the text and its role key.
        if (rows.length == 0) return;
        // widest starts at 1, so rows of empty strings never cause division by zero.
        int widest = 1;
        for (String[] r : rows) widest = Math.max(widest, tr.width(r[0]));
        // For example scale 0.01, maxW 0.5 and a widest row of 80 font units give fit 0.00625. The
        // line spacing is also multiplied by fit, so rows close up as text shrinks.
        float fit = Math.min(scale, maxW / widest);
        ms.pushPose();
        ms.translate(x, y, z);
        // The y scale is negated because the font lays out downward while the pose's y axis points
        // up. The push/pop pair leaves the caller's pose unchanged.
        ms.scale(fit, -fit, fit);
        Matrix4f tm = ms.last().pose();
        float yy = 0f;
        for (String[] r : rows) {
            // Shadow is off and light is full-bright, so text ignores world lighting. Glyphs go
            // into vcp, not into the BufferBuilder from begin.
            tr.drawInBatch(r[0], 0f, yy, colOf(pal, r[1]), false, tm, vcp,
                    Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            yy += line;
        }
        ms.popPose();
    }

    public static void line(PoseStack ms, MultiBufferSource vcp, Font tr, float x, float y, float z, float scale, String s, String key, int[] pal) {
        // An unlimited width makes fit equal to scale, and the spacing value has no effect for a
        // single row.
        text(ms, vcp, tr, x, y, z, scale, Float.MAX_VALUE, 10f,
                new String[][]{{s, key}}, pal);
    }

    /** Width of text at the given scale. */
    public static float widthOf(Font tr, String s, float scale) {
        // Font units times scale, which matches text only when no shrinking applies.
        return tr.width(s) * scale;
    }

    // ---- data --------------------------------------------------------------------------------

    public static float hash01(BlockPos p, int salt) {
        // Integer overflow wraps, so the mix is deterministic for a given position and salt.
        int h = p.getX() * 374761393 + p.getY() * 668265263 + p.getZ() * 1274126177 + salt;
        h = (h ^ (h >>> 13)) * -2048144789;
        h ^= h >>> 16;
        // Only the low 16 bits are kept, giving [0, 65535/65536], so 1 is never reached.
        return (h & 0xFFFF) / 65536f;
    }

    public static String unitCode(BlockPos p, int salt) {
        // Because hash01 stays below 1, the value is at most 0xFFFE, always shown as four
        // zero-padded uppercase hex digits.
        return String.format("%04X", (int) (hash01(p, salt) * 0xFFFF));
    }

    public static List<Monster> foesAround(Level w, BlockPos at, double radius) {
        // The block's unit box is inflated by radius on every side, so the search area is a cube,
        // not a sphere. Only living monsters are returned, and threatCell uses them in the order
        // this call returns them.
        return w.getEntitiesOfClass(Monster.class, new AABB(at).inflate(radius), e -> e.isAlive());
    }

    /** NAV: position, dimension and compass heading. */
    public static String[][] navCell(LocalPlayer pl, Level w) {
        // A path such as "the_nether" becomes "THE NETHER", cut to 11 characters. The int casts
        // below truncate toward zero, so -0.5 shows as 0.
        String dim = trim(w.dimension().location().getPath().replace('_', ' ').toUpperCase(), 11);
        return new String[][]{
                {"NAV", "ice"},
                {String.format("X %d  Y %d", (int) pl.getX(), (int) pl.getY()), "white"},
                {String.format("Z %d", (int) pl.getZ()), "white"},
                {dim + "  " + compass(pl.getYRot()), "ink"},
        };
    }

    /** CHRONO: 24h clock, day count, time-of-day phase and weather. */
    public static String[][] chronoCell(Level w) {
        long tod = w.getDayTime() % 24000L;
        // Tick 0 of a day maps to 06:00. For example tod 18500 gives hour (18+6)%24 = 0 and minute
        // 500*60/1000 = 30, so "00:30", in phase NIGHT.
        int hour = (int) ((tod / 1000L + 6L) % 24L);
        int min = (int) ((tod % 1000L) * 60L / 1000L);
        String phase = tod < 6000 ? "MORNING" : tod < 12000 ? "DAY" : tod < 13000 ? "DUSK"
                : tod < 23000 ? "NIGHT" : "DAWN";
        return new String[][]{
                {"CHRONO", "ice"},
                {String.format("%02d:%02d", hour, min), "white"},
                {"DAY " + (w.getDayTime() / 24000L), "ink"},
                {phase + (w.isThundering() ? " \u00b7 STORM" : (w.isRaining() ? " \u00b7 RAIN" : "")), w.isThundering() ? "hot" : "ink"},
        };
    }

    /** VITALS: health, hunger, armor value. */
    public static String[][] vitalsCell(LocalPlayer pl) {
        return new String[][]{
                {"VITALS", "ice"},
                {String.format("HP %.0f", pl.getHealth()), "white"},
                {"FOOD " + pl.getFoodData().getFoodLevel(), "white"},
                {"ARMR " + pl.getArmorValue(), "white"},
        };
    }

    /** THREAT: nearest hostiles with range — quiet and calm when none are near. */
    public static String[][] threatCell(LocalPlayer pl, List<Monster> foes) {
        List<String[]> out = new ArrayList<>();
        // The header turns hot as soon as any foe is present. At most two contacts are listed,
        // names cut to 9 characters and distance rounded to whole blocks, so three foes give "3
        // CONTACTS" plus two rows.
        out.add(new String[]{"THREAT", foes.isEmpty() ? "ice" : "hot"});
        if (foes.isEmpty()) {
            out.add(new String[]{"NO CONTACTS", "ink"});
            out.add(new String[]{"SECTOR CLEAR", "ink"});
        } else {
            out.add(new String[]{foes.size() + " CONTACT" + (foes.size() > 1 ? "S" : ""), "hot"});
            for (int i = 0; i < Math.min(2, foes.size()); i++) {
                Monster h = foes.get(i);
                out.add(new String[]{trim(entityName(h), 9) + " " + String.format("%.0fM", h.distanceTo(pl)), "hot"});
            }
        }
        return out.toArray(new String[0][]);
    }

    /** STORAGE: the room-scan register's unit count + tagged contents (ink). */
    public static String[][] storageCell(boolean online, int maxItems) {
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"STORAGE", "ice"});
        // Each early exit returns the header plus one status row.
        if (!online) {
            out.add(new String[]{"SCAN LINK OFF", "ink"});
            return out.toArray(new String[0][]);
        }
        var ts = RoomScan.storageTags();
        if (ts.isEmpty()) {
            out.add(new String[]{"NO CONTAINERS", "ink"});
            return out.toArray(new String[0][]);
        }
        out.add(new String[]{ts.size() + " UNIT" + (ts.size() > 1 ? "S" : ""), "white"});
        int shown = 0;
        // Only lines tagged "white" are listed, recoloured ink and cut to 16 characters. The cap
        // of maxItems counts across all tags, so zero or less lists none; later lines are still
        // visited but not added.
        for (RoomScan.Tag t : ts) for (String[] l : t.lines()) {
            if ("white".equals(l[1]) && shown < maxItems) {
                out.add(new String[]{trim(l[0], 16), "ink"});
                shown++;
            }
        }
        return out.toArray(new String[0][]);
    }

    /** ENV: local light, moon phase, air. */
    public static String[][] envCell(Level w, BlockPos at, LocalPlayer pl) {
        // Block light below 8 turns the light row hot.
        int block = w.getBrightness(LightLayer.BLOCK, at), sky = w.getBrightness(LightLayer.SKY, at);
        int air = pl.getAirSupply();
        return new String[][]{
                {"ENV", "ice"},
                {"LGT " + block + " / SKY " + sky, block < 8 ? "hot" : "white"},
                {"MOON " + w.getMoonPhase(), "white"},
                {air >= pl.getMaxAirSupply() ? "AIR NOMINAL" : "AIR " + (air * 100 / pl.getMaxAirSupply()) + "%",
                        air >= pl.getMaxAirSupply() ? "ink" : "hot"},
        };
    }

    /** MOTION: speed (km/h), vertical speed, facing. */
    public static String[][] motionCell(LocalPlayer pl) {
        Vec3 v = pl.getDeltaMovement();
        // Movement per tick times 20 ticks per second gives blocks per second, and times 3.6 gives
        // km/h with one block treated as a metre, so 0.1 per tick reads 7.2 KM/H.
        double kmh = Math.sqrt(v.x * v.x + v.z * v.z) * 20.0 * 3.6;
        return new String[][]{
                {"MOTION", "ice"},
                {String.format("%.1f KM/H", kmh), "white"},
                {String.format("VSI %+.1f", v.y * 20.0), "white"},
                {compass(pl.getYRot()) + String.format(" %03d", wrap360(pl.getYRot())), "ink"},
        };
    }

    /** GEAR: mainhand item, durability or count, armor + level. */
    public static String[][] gearCell(LocalPlayer pl) {
        ItemStack held = pl.getMainHandItem();
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"GEAR", "ice"});
        if (held.isEmpty()) {
            out.add(new String[]{"HAND EMPTY", "ink"});
        } else {
            out.add(new String[]{trim(held.getHoverName().getString().toUpperCase(), 12), "white"});
            if (held.isDamageableItem()) {
                // This is the remaining durability: 125 damage out of 250 gives 50, and anything
                // under 20 turns the row hot.
                int pct = (int) ((1.0 - (double) held.getDamageValue() / held.getMaxDamage()) * 100);
                out.add(new String[]{"WEAR " + pct + "%", pct < 20 ? "hot" : "white"});
            } else out.add(new String[]{"x" + held.getCount(), "white"});
        }
        out.add(new String[]{"ARMR " + pl.getArmorValue() + "  XP " + pl.experienceLevel, "ink"});
        return out.toArray(new String[0][]);
    }

    /** CREW: level, progress to next level, game mode. */
    public static String[][] crewCell(LocalPlayer pl) {
        return new String[][]{
                {"CREW", "ice"},
                {"LVL " + pl.experienceLevel, "white"},
                {String.format("NEXT %.0f%%", pl.experienceProgress * 100), "white"},
                {pl.isCreative() ? "MODE CREATIVE" : "MODE SURVIVAL", "ink"},
        };
    }

    /** PERF: FPS + render distance + host type. */
    public static String[][] perfCell(Minecraft mc) {
        return new String[][]{
                {"PERF", "ice"},
                {mc.getFps() + " FPS", "white"},
                {"VIEW " + mc.options.renderDistance().get(), "white"},
                {mc.isLocalServer() ? "LOCAL HOST" : "REMOTE", "ink"},
        };
    }

    /** SYSTEM: stable unit code + mount face + link status. */
    public static String[][] systemCell(BlockPos at, String mount, boolean online) {
        return new String[][]{
                {"SYSTEM", "ice"},
                {"UNIT " + unitCode(at, 625341585), "white"},
                {mount, "ink"},
                {online ? "ALL SYSTEMS NOMINAL" : "AWAITING LINK", online ? "ink" : "hot"},
        };
    }

    public static String compass(float yaw) {
        // Dividing yaw by 45 and rounding gives the nearest of eight directions, and floorMod
        // keeps negative yaw in 0..7. For example yaw -100 gives -2.22, which rounds to -2 and
        // maps to index 6, "E".
        int i = Math.floorMod(Math.round(yaw / 45f), 8);
        return new String[]{"S", "SW", "W", "NW", "N", "NE", "E", "SE"}[i];
    }

    public static int wrap360(float yaw) {
        // Java's % keeps the sign, so -100 stays -100 and becomes 260. A yaw of 725 gives 5.
        int d = Math.round(yaw) % 360;
        return d < 0 ? d + 360 : d;
    }

    public static String trim(String s, int n) {
        // The string is cut without any marker. A negative n makes the substring call throw.
        return s.length() > n ? s.substring(0, n) : s;
    }

    public static String entityName(Entity e) {
        String s = "";
        try {
            // Any failure while reading the display name leaves s empty, which then takes the
            // registry fallback.
            s = e.getDisplayName() == null ? "" : e.getDisplayName().getString().trim();
        } catch (Throwable ignored) {
        }
        // Names that are empty, look like untranslated keys or contain a format placeholder are
        // rejected in favour of the registry path.
        boolean bad = s.isEmpty() || s.equalsIgnoreCase("sample") || s.startsWith("entity.")
                || s.contains("%s") || s.startsWith("block.") || s.startsWith("item.");
        if (!bad) return s.toUpperCase();
        try {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            String path = id.getPath();
            // A path such as "cave_spider" becomes "CAVE SPIDER"; any throwable yields "UNKNOWN".
            return path.isEmpty() ? "UNKNOWN" : path.replace('_', ' ').toUpperCase();
        } catch (Throwable ex) {
            return "UNKNOWN";
        }
    }
    /** True when the pose's local +Z normal points toward the camera. */
    public static boolean facingCamera(PoseStack ms) {
        Matrix4f m = ms.last().pose();
        Vector3f o = m.transformPosition(new Vector3f(0, 0, 0));
        Vector3f f = m.transformPosition(new Vector3f(0, 0, 1));
        // This is the same normal as in fresnel, left unnormalised because only the sign of the
        // dot product matters; an exactly edge-on face counts as not facing.
        float nx = f.x - o.x, ny = f.y - o.y, nz = f.z - o.z;
        // normal . (camera - origin), with the camera at the view-space origin
        return (nx * -o.x + ny * -o.y + nz * -o.z) > 0f;
    }
}
