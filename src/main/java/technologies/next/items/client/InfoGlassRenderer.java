/*
 * Draws a connected rectangle of info glass blocks, or of info glass panes, as one floating panel
 * on the side facing the local player, fading it out between NEAR and FAR blocks from the unit's
 * centre. render picks the face and walks to the unit's anchor, the block reached by stepping
 * against the row axis and then down. It measures the unit from there, so only the anchor draws a
 * multi-block unit and the other members return early. A lone block gets an outline and clock
 * text. A larger unit goes through panel, which builds a per-frame Ctx snapshot, packs plates with
 * layout, draws all lines and quads in one blended position-colour batch, and then draws text and
 * 3D holograms through the buffer source. Entity scans, container tallies and light/humidity
 * history live in static maps keyed by block position, each cleared once it holds more than 64
 * entries.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import technologies.next.items.InfoGlassBlock;
import technologies.next.items.InfoGlassBlockEntity;
import technologies.next.items.InfoGlassPaneBlock;

/** Renders a unit of info glass (a rectangle of connected blocks or panes) as
 *  one holographic panel on the face toward the player, faded with distance.
 *  A single block shows a clock readout; larger units show a grid of
 *  instrument plates with vector icons, traces and small 3D holograms. */
public class InfoGlassRenderer implements BlockEntityRenderer<InfoGlassBlockEntity> {

    /**
     * Within NEAR blocks of the unit centre the panel is fully opaque; alpha falls linearly to
     * zero at FAR, and past FAR nothing is drawn.
     */
    private static final float NEAR   = 3.0f;
    private static final float FAR    = 6.5f;
    /**
     * Distance the panel floats in front of the glass surface, added after the half-block or
     * pane-thickness offset.
     */
    private static final float LIFT   = 0.008f;
    /**
     * Font scale for the single-block readout; with LINE font units per row, each row is 0.04
     * blocks tall.
     */
    private static final float TXT    = 0.004f;
    /**
     * Row pitch in font units, used by both text() and cell().
     */
    private static final float LINE   = 10.0f;
    /**
     * Largest width and height, in blocks, that sizeOf will measure.
     */
    private static final int   CAP    = 8;
    private static final float EDGE   = 0.06f;   // margin between panel and block edge
    /**
     * Depth layers within the panel: sheets at the base, rules and figures above them, text in
     * front.
     */
    private static final float Z_BASE = 0f, Z_RULE = 0.002f, Z_TEXT = 0.004f;
    /**
     * Warning colour for "hot" rows; the orange floats used for bolts, needles, blips and hostile
     * tints carry the same red, green and blue as this value.
     */
    private static final int   HOT    = 0xFFFF8A50;
    private static final int   MAX_COLS = 10, MAX_ROWS = 4;

    public InfoGlassRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void render(InfoGlassBlockEntity be, float pt, PoseStack ms,
                       MultiBufferSource vcp, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        Level w = be.getLevel();
        // Without a local player or a level there is nothing to orient toward, so nothing is
        // drawn.
        if (pl == null || w == null) return;

        BlockPos at = be.getBlockPos();
        // 210.25 is 14.5 squared, so blocks more than 14.5 blocks from the player's position stop
        // here, before any neighbour lookups.
        if (pl.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) > 210.25) return;

        BlockState st = be.getBlockState();
        // Panes and full blocks never mix in one unit; member() accepts only the same kind as the
        // block being drawn.
        boolean pane = st.getBlock() instanceof InfoGlassPaneBlock;

        // Only the horizontal offset matters, because faces are chosen among the four horizontal
        // sides.
        double dx = pl.getX() - (at.getX() + 0.5), dz = pl.getZ() - (at.getZ() + 0.5);
        // A full block whose four sides are all covered gets null from faceToward and draws
        // nothing.
        Direction face = pane ? paneFace(st, dx, dz) : faceToward(w, at, dx, dz);
        if (face == null) return;

        // The row axis runs along the face: east and west faces lay their rows toward SOUTH, north
        // and south faces toward EAST.
        Direction ax = face.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        BlockPos a = anchorOf(w, at, ax, pane);

        int wd = 1, ht = 1;
        // When this block is the anchor it measures the whole unit and draws it.
        if (a.equals(at)) { int[] s = sizeOf(w, a, ax, pane); wd = s[0]; ht = s[1]; }
        else {
            int[] s = sizeOf(w, a, ax, pane);
            // A non-anchor block inside the rectangle of an anchor that walks to itself leaves
            // drawing to that anchor. Otherwise it falls through with wd = ht = 1 and draws as a
            // lone block.
            if (anchorOf(w, a, ax, pane).equals(a) && contains(a, ax, s[0], s[1], at)) return;
        }

        // Offset from this block's centre to the unit centre. For example, axis EAST, wd 3 and ht
        // 2 give ox 1, oz 0 and oy 0.5.
        float ox = ax.getStepX() * (wd - 1) / 2f, oz = ax.getStepZ() * (wd - 1) / 2f, oy = (ht - 1) / 2f;
        // The fade distance is measured to the unit centre, so a wide unit fades as one piece, not
        // block by block.
        double d = Math.sqrt(pl.distanceToSqr(at.getX() + 0.5 + ox, at.getY() + 0.5 + oy, at.getZ() + 0.5 + oz));
        if (d > FAR) return;
        // Worked value: at d = 4.75, alpha = 1 - (4.75 - 3) / 3.5 = 0.5.
        float alpha = d <= NEAR ? 1f : 1f - (float) ((d - NEAR) / (FAR - NEAR));
        if (alpha <= 0.02f) return;
        // 720000 ticks hold whole cycles of each animation below: the 160-tick radar sweep, the
        // scanline (720000 × 0.003 = 2160 passes), the 0.75°/tick specimen spin (1500 turns) and
        // the 1.1°/tick gear spin (2200 turns). The wrap therefore causes no visible jump, and
        // adding pt smooths motion between ticks.
        float clock = (w.getGameTime() % 720000L) + pt;     // wraps every 720000 ticks
        int accent = accentOf(st.getBlock());
        ms.pushPose();
        // Moves the origin to the unit centre. The rotation then makes local +Z point out of the
        // chosen face (SOUTH needs none, EAST turns +Z onto +X), and the last translate steps out
        // to the surface: half a block for full blocks, one sixteenth for panes.
        ms.translate(0.5 + ox, 0.5 + oy, 0.5 + oz);
        ms.mulPose(Axis.YP.rotationDegrees(-face.toYRot()));
        ms.translate(0, 0, (pane ? 0.5f * 0.125f : 0.5f) + LIFT);

        if (wd * ht <= 1) {
            // single block: plain outline and a clock readout, no grid
            float efr = fresnel(ms);
            BufferBuilder eb = beginQuads();
            Matrix4f em = ms.last().pose();
            float[] eic = toF(accent);
            // Half-size of the lone-block outline: 0.44, leaving the EDGE margin on each side.
            float ehw = 0.5f - EDGE;
            sheet(eb, em, ehw, ehw, efr, alpha);
            inset(eb, em, ehw, ehw, 1.0f, alpha);
            // The outline brightens at grazing angles by up to 1.85 times (efr = 1), capped at
            // full opacity.
            float ea = Math.min(1f, 0.34f * alpha * (1f + 0.85f * efr * efr));
            float et = 0.0064f;
            // outline only, no corner brackets
            line(eb, em, -ehw,  ehw,  ehw,  ehw, et, Z_RULE, eic[0], eic[1], eic[2], ea);
            line(eb, em, -ehw, -ehw,  ehw, -ehw, et, Z_RULE, eic[0], eic[1], eic[2], ea);
            line(eb, em, -ehw, -ehw, -ehw,  ehw, et, Z_RULE, eic[0], eic[1], eic[2], ea);
            line(eb, em,  ehw, -ehw,  ehw,  ehw, et, Z_RULE, eic[0], eic[1], eic[2], ea);
            // The geometry batch must be flushed while blending is on and depth writes are off,
            // which is why endQuads comes after it.
            Draw.flush(eb);
            endQuads();
            // The lone-block text starts near the panel's top-left corner and runs downward.
            text(ms, vcp, mc.font, -0.42f, 0.38f, lines(w, at), alpha, accent);
        } else {
            panel(ms, vcp, mc, pl, w, at, face, pane, wd, ht, clock, alpha, accent);
        }
        ms.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(InfoGlassBlockEntity be) { return true; }

    /**
     * Block entities are offered for rendering within 16 blocks; render itself stops at 14.5
     * blocks.
     */
    public int getViewDistance() { return 16; }

    /* ==================================================================
       unit detection: shared-face component
       ================================================================== */

    private static boolean member(Level w, BlockPos p, boolean pane) {
        // Membership is checked by block class only; block state properties such as colour do not
        // split units.
        Block b = w.getBlockState(p).getBlock();
        return pane ? b instanceof InfoGlassPaneBlock : b instanceof InfoGlassBlock;
    }

    private static BlockPos anchorOf(Level w, BlockPos self, Direction ax, boolean pane) {
        BlockPos p = self;
        // Each loop has an empty body and moves p in its update. The walk goes at most 7 steps
        // against the row axis, then at most 7 steps down, and the result depends on that order
        // for non-rectangular clusters.
        for (int i = 0; i < 7 && member(w, p.relative(ax.getOpposite()), pane); i++, p = p.relative(ax.getOpposite()));
        for (int i = 0; i < 7 && member(w, p.below(), pane); i++, p = p.below());
        return p;
    }

    private static int[] sizeOf(Level w, BlockPos a, Direction ax, boolean pane) {
        int wd = 1;
        while (wd < CAP && member(w, a.relative(ax, wd), pane)) wd++;
        int ht = 1;
        tall:
        while (ht < CAP) {
            for (int c = 0; c < wd; c++)
                if (!member(w, a.relative(ax, c).above(ht), pane)) break tall;
            ht++;
        }
        return new int[]{wd, ht};
    }

    private static boolean contains(BlockPos a, Direction ax, int wd, int ht, BlockPos p) {
        int dy = p.getY() - a.getY();
        if (dy < 0 || dy >= ht) return false;
        // dc projects the offset onto the row axis. The final equals check rejects blocks that sit
        // off the row line on the other horizontal axis.
        int dc = (p.getX() - a.getX()) * ax.getStepX() + (p.getZ() - a.getZ()) * ax.getStepZ();
        return dc >= 0 && dc < wd && a.relative(ax, dc).above(dy).equals(p);
    }

    private static Direction faceToward(Level w, BlockPos at, double dx, double dz) {
        Direction best = null;
        double bestDot = -Double.MAX_VALUE;
        // Chooses, among open sides, the one whose outward direction points most toward the
        // player; on a tie the earlier direction in the iteration order wins.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (!open(w, at, dir)) continue;
            double dot = dir.getStepX() * dx + dir.getStepZ() * dz;
            if (dot > bestDot) { bestDot = dot; best = dir; }
        }
        return best;
    }

    /** A face is usable if the neighbour is air, or neither solid nor another info glass block. */
    private static boolean open(Level w, BlockPos at, Direction d) {
        BlockPos p = at.relative(d);
        BlockState st = w.getBlockState(p);
        // An air neighbour is always open; any other neighbour must not be a solid full block and
        // must not be an InfoGlassBlock.
        return st.isAir() || (!st.isSolidRender(w, p) && !(st.getBlock() instanceof InfoGlassBlock));
    }

    private static Direction paneFace(BlockState st, double dx, double dz) {
        // A pane connected only east or west lies along X, so it faces north or south depending on
        // which side the player is on.
        boolean ew = st.getValue(CrossCollisionBlock.EAST) || st.getValue(CrossCollisionBlock.WEST);
        boolean ns = st.getValue(CrossCollisionBlock.NORTH) || st.getValue(CrossCollisionBlock.SOUTH);
        if (ew && !ns) return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        // A pane connected only north or south lies along Z and faces east or west.
        if (ns && !ew) return dx > 0 ? Direction.EAST : Direction.WEST;
        // With connections on both axes, or none, the face follows the player's dominant
        // horizontal offset.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /* ==================================================================
       panel: one seamless field ruled into plates
       ================================================================== */

    private static int cols(int wd) {
        // Column counts by width: 1 gives 1, 2 or 3 give 2, and 4 and up give wd - 1 (4 gives 3, 8
        // gives 7), capped at MAX_COLS.
        if (wd <= 1) return 1;
        if (wd <= 3) return 2;     // two or three blocks wide: two columns
        return Math.min(wd - 1, MAX_COLS);
    }

    private static int rows(int wd, int ht) {
        // Row counts by height: 1 gives 1; 2 gives 2 for a one-wide unit, else 3; 3 and up give ht
        // + 1, capped at MAX_ROWS (so 3 gives 4).
        if (ht <= 1) return 1;
        if (ht <= 2) return wd <= 1 ? 2 : 3;
        return Math.min(ht + 1, MAX_ROWS);
    }

    /**
     * Takes two bits from a position hash, giving 0 to 3. The pattern is fixed for a given anchor,
     * so a unit's layout does not change between frames.
     */
    private static int pattern(BlockPos anchor) { return (int) (hash01(anchor, 0x7F4A7C15) * 4) & 3; }

    private static void panel(PoseStack ms, MultiBufferSource vcp, Minecraft mc, LocalPlayer pl, Level w,
                              BlockPos at, Direction face, boolean pane, int wd, int ht, float clock, float alpha, int accent) {
        Font tr = mc.font;
        // Half extents of the panel, shrunk by EDGE on each side.
        float hw = wd / 2f - EDGE;
        float hh = ht / 2f - EDGE;

        // spacing scales with the unit's size
        float k = Mth.clamp((wd + ht) / 5f, 0.85f, 2.2f);
        float head = 0.155f * k;
        float gap  = 0.048f * k;
        float pad  = 0.030f * k;
        int cols = cols(wd), rows = rows(wd, ht);
        // Same unit: hw = 1.94 and hh = 1.44 with 3 columns and 4 rows give cw = (3.88 - 0.1344) /
        // 3 ≈ 1.249 and ch = (2.88 - 0.217 - 0.2016) / 4 ≈ 0.615.
        float cw = (2 * hw - (cols - 1) * gap) / cols;
        float ch = (2 * hh - head - (rows - 1) * gap) / rows;
        // label size follows cell height, clamped
        float ts = Mth.clamp((ch - 2 * pad) / 50f, 0.0055f, 0.0115f);
        float[] ic = toF(accent);

        // One snapshot per frame, shared by the figure and text passes, so both read the same
        // values.
        Ctx c = Ctx.of(mc, pl, w, at, face, pane, wd, ht, cols, rows, accent);
        // The layout is recomputed every frame; it is a pure function of cols, rows and pattern,
        // so it is stable.
        int[][] slots = layout(cols, rows, pattern(at));
        float fres = fresnel(ms);
        BufferBuilder b = beginQuads();
        Matrix4f m = ms.last().pose();

        // Order within the batch is paint order: with depth writes off, each later quad blends
        // over the earlier ones.
        sheet(b, m, hw, hh, fres, alpha);
        inset(b, m, hw, hh, k, alpha);
        mullions(b, m, hw, hh, wd, ht, k, at, ic, alpha);
        frame(b, m, hw, hh, k, ic, alpha, fres);
        scanline(b, m, hw, hh, k, clock, at, ic, alpha);
        headRule(b, m, hw, hh, head, k, ic, alpha);
        for (int[] s : slots) {
            float[] r = rect(s, hw, hh, head, cw, ch, gap);
            // corner ticks only, no fill behind the plate
            corners(b, m, r[0], r[1], r[2], r[3], 0.055f * k + 0.02f, ic, 0.6f * alpha);
            // s[0] holds an ordinal of P, so values() maps it back to the plate.
            figure(b, m, P.values()[s[0]], r, pad, ts, c, ic, alpha, k, clock);
        }
        // All geometry is flushed before any text is queued, so glyphs in the buffer source land
        // on top of the finished panel.
        Draw.flush(b);
        endQuads();

        // The header colour is the accent at alpha 0xF0, scaled by the fade.
        int ice = withAlpha(0xF0000000 | accent, alpha);
        int ink2 = withAlpha(0xD0000000 | HoloTheme.themeInk2(), alpha);
        // Header text is 40% of the header band height, capped at 0.0125; for k = 1.4 that is
        // min(0.0125, 0.0868), so 0.0125.
        float hs = Math.min(0.0125f, head * 0.40f);   // header text size, capped
        txt(ms, vcp, tr, "VX INFO GLASS", -hw, hh - head * 0.62f, hs, ice, -1);
        // Right-aligned against the panel edge (align 1), at 72% of the title size.
        txt(ms, vcp, tr, wd + "\u00D7" + ht + (pane ? " PANE" : "") + "  \u00B7  "
                + (HoloLink.online() ? "LINK ONLINE" : "LINK STANDBY"),
                        hw - 0.03f * k, hh - head * 0.62f, hs * 0.72f, ink2, 1);

        // The second pass over the same slots draws each plate's text and holograms after the
        // geometry flush.
        for (int[] s : slots) {
            float[] r = rect(s, hw, hh, head, cw, ch, gap);
            cell(ms, vcp, tr, P.values()[s[0]], r, pad, ts, c, alpha, clock);
        }
    }

    private static float[] rect(int[] s, float hw, float hh, float head, float cw, float ch, float gap) {
        // A slot is {plate, col, row, width, height} in grid cells. Example: col 1 with width 2
        // spans from -hw + (cw + gap) to that plus 2cw + gap, covering the gap between its two
        // cells.
        float x0 = -hw + s[1] * (cw + gap);
        float x1 = x0 + s[3] * cw + (s[3] - 1) * gap;
        // Rows count downward from the header rule, so y1 is the slot's top edge and y0 its
        // bottom.
        float y1 = hh - head - s[2] * (ch + gap);
        float y0 = y1 - (s[4] * ch + (s[4] - 1) * gap);
        return new float[]{x0, y0, x1, y1};
    }

    /* ------------------------------------------------------------------
       the plate roster and layouts
       ------------------------------------------------------------------ */

    private enum P { SKY, CHRONO, STORAGE, NAV, COMPASS, LIGHT, HUM, SOLAR, VITALS,
                     THREAT, BIOME, SYSTEM, MOON, GEAR, AIR, CREW, PERF, LINK, SPECIMEN, WAVE, RADAR }

    /** Packs the wanted plates first-fit into a cols x rows grid, as
     *  {plate, col, row, width, height}. A plate taller than the free space
     *  falls back to one row; plates that fit nowhere are dropped. On large
     *  grids a blank column is kept to the right of each plate. */
    private static int[][] layout(int cols, int rows, int pat) {
        int cells = cols * rows;
        // big needs at least 3 columns and 4 rows; mid needs 6 cells; wide needs 20 cells. A 3 × 4
        // grid is big and mid but not wide.
        boolean big = cols >= 3 && rows >= 4, mid = cells >= 6, wide = cells >= 20;
        List<int[]> want = new ArrayList<>();
        // Sizes are {width, height} in cells; the pattern switch below changes them only where
        // noted, and pattern 3 flattens both tall plates even on small grids.
        int wSky = 1, hSky = big ? 2 : 1, wSto = 1, hSto = 2, wCmp = 1, hCmp = 1, wSol = 1, hSol = 1;
        switch (pat) {
            case 1 -> { if (wide) { hSky = 2; wSto = 2; hSto = 2; } }
            case 2 -> { if (wide) { wSky = 2; hSky = 1; wSto = 2; hSto = 1; wCmp = 2; } }  // wide strips
            case 3 -> { hSky = 1; hSto = 1; }                                // flat ribbon, more instruments
            default -> { if (wide) { hSky = 2; hSto = 2; wSol = 2; } }
        }
        // Order in want is priority order, because first-fit gives earlier plates the earlier free
        // cells. Trace for 3 × 4, pattern 0: SKY takes column 0 rows 0–1, CHRONO (1,0), STORAGE
        // column 2 rows 0–1, SPECIMEN columns 0–1 rows 2–3, NAV (1,1), COMPASS (2,2), LIGHT (2,3).
        // Everything after that is dropped.
        want.add(new int[]{P.SKY.ordinal(), wSky, hSky});
        want.add(new int[]{P.CHRONO.ordinal(), 1, 1});
        if (big) {
            want.add(new int[]{P.STORAGE.ordinal(), wSto, hSto});
            want.add(new int[]{P.SPECIMEN.ordinal(), 2, 2});
        }
        want.add(new int[]{P.NAV.ordinal(), 1, 1});
        if (big) want.add(new int[]{P.COMPASS.ordinal(), wCmp, hCmp});
        if (mid) want.add(new int[]{P.LIGHT.ordinal(), 1, 1});
        if (big) {
            want.add(new int[]{P.HUM.ordinal(), 1, 1});
            want.add(new int[]{P.SOLAR.ordinal(), wSol, hSol});
        }
        if (mid) want.add(new int[]{P.WAVE.ordinal(), wide ? 2 : 1, 1});
        for (P p : new P[]{P.VITALS, P.SYSTEM, P.THREAT, P.RADAR, P.BIOME, P.MOON, P.GEAR, P.AIR, P.CREW, P.PERF, P.LINK})
            want.add(new int[]{p.ordinal(), 1, 1});

        boolean[][] used = new boolean[rows][cols];
        List<int[]> out = new ArrayList<>();
        // airy uses the same 20-cell threshold as wide.
        boolean airy = cells >= 20;  // a blank column after each plate, large grids only
        for (int[] q : want) {
            int[] at = firstFit(used, cols, rows, q[1], q[2]);
            // A tall plate that does not fit is retried one row high before it is dropped.
            if (at == null && q[2] > 1) {
                at = firstFit(used, cols, rows, q[1], 1);
                if (at != null) q = new int[]{q[0], q[1], 1};
            }
            if (at == null) continue;
            // Marks the plate's cells as taken so later plates cannot overlap it.
            for (int r = at[1]; r < at[1] + q[2]; r++)
                for (int cx = at[0]; cx < at[0] + q[1]; cx++) used[r][cx] = true;
            out.add(new int[]{q[0], at[0], at[1], q[1], q[2]});
            if (airy) {
                // The blank column is only reserved beside the plate's own rows, and only when it
                // lies inside the grid.
                int blank = at[0] + q[1];
                if (blank < cols)
                    for (int r = at[1]; r < at[1] + q[2]; r++) used[r][blank] = true;
            }
        }
        return out.toArray(new int[0][]);
    }

    private static int[] firstFit(boolean[][] used, int cols, int rows, int w, int h) {
        // Scans rows top to bottom and columns left to right, returning the first free top-left
        // corner as {col, row}, or null when no w × h block of free cells exists.
        for (int r = 0; r + h <= rows; r++)
            for (int cx = 0; cx + w <= cols; cx++) {
                boolean free = true;
                for (int rr = r; rr < r + h && free; rr++)
                    for (int cc = cx; cc < cx + w; cc++) if (used[rr][cc]) { free = false; break; }
                if (free) return new int[]{cx, r};
            }
        return null;
    }

    /** Draws a plate's text: the title left-aligned, the following rows
     *  right-aligned, scaled down so the widest row fits the plate. */
    private static void cell(PoseStack ms, MultiBufferSource vcp, Font tr, P p, float[] r, float pad, float ts,
                             Ctx c, float alpha, float clock) {
        float x0 = r[0] + pad, x1 = r[2] - pad;
        // the SKY icon takes a square on the left; its text starts right of it
        float yTop = r[3] - pad;
        if (p == P.SKY) {
            // The same square size as in figure(), so the text column starts just past the SKY
            // icon with a 0.03 gap.
            float side = Math.min((r[3] - r[1]) * 0.60f, (r[2] - r[0]) * 0.40f);
            x0 = r[0] + pad + side + 0.03f;
        }
        String[][] rows = rowsOf(p, c);
        // Starting at 1 keeps the division below finite when every row is an empty string.
        float widest = 1f;
        for (var row : rows) widest = Math.max(widest, tr.width(row[0]));
        // The scale is the plate text size unless the widest row would overflow, with 0.001 as a
        // floor. Example: a 100-unit-wide row in a 0.8-wide column gives 0.008, below a ts of
        // 0.0106.
        float fit = Math.max(0.001f, Math.min(ts, (x1 - x0) / widest));
        ms.pushPose();
        ms.translate(x0, yTop, Z_TEXT);
        // The negative Y scale flips font coordinates, which grow downward, into panel space,
        // which grows upward.
        ms.scale(fit, -fit, fit);
        Matrix4f tm = ms.last().pose();
        // span is the usable width in font units, so right alignment can be done before scaling.
        float span = (x1 - x0) / fit, yy = 0f;
        for (int i = 0; i < rows.length; i++) {
            var row = rows[i];
            // The title row sits at x 0; later rows are pushed right by the slack, and never past
            // the left edge.
            float rx = i == 0 ? 0 : Math.max(0, span - tr.width(row[0]));
            tr.drawInBatch(row[0], rx, yy, withAlpha(colOf(row[1], c.accent), alpha), false, tm, vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            yy += LINE;
        }
        ms.popPose();
        // Holograms are drawn after the text, in the plate's own rectangle, and only for the two
        // plates that carry one.
        if (p == P.SPECIMEN) specimen(ms, vcp, c, r, clock, alpha);
        else if (p == P.GEAR) gearHolo(ms, vcp, c, r, clock, alpha);
    }

    private static String[][] rowsOf(P p, Ctx c) {
        // Each row is {text, colour key}; colOf turns the key into a colour, and any key other
        // than ice, white or hot falls to the ink colour.
        return switch (p) {
            case SKY -> new String[][]{{"SKY", "ice"}, {c.wx.word, c.wx.storm ? "hot" : "white"}, {c.wx.temp, "white"}, {c.wx.night ? "NIGHT" : "DAYLIGHT", "ink"}};
            case CHRONO -> new String[][]{{"CHRONO", "ice"}, {c.wx.time, "white"}, {"DAY " + c.wx.day, "white"}, {c.wx.phase, "ink"}};
            case STORAGE -> storageRows(c);
            case NAV -> new String[][]{
                {"NAV", "ice"},
                {String.format(Locale.ROOT, "X %d  Y %d", (int) c.pl.getX(), (int) c.pl.getY()), "white"},
                {String.format(Locale.ROOT, "Z %d", (int) c.pl.getZ()), "white"},
                {c.dim, "ink"}};
            // Bearing comes from yaw + 180, wrapped. For example, yaw 90 gives "W 270".
            case COMPASS -> new String[][]{{"BEARING", "ice"}, {compass(c.pl.getYRot()) + String.format(Locale.ROOT, " %03d", wrap360(c.pl.getYRot() + 180)), "white"}};
            // Block light below 8 is shown in the warning colour.
            case LIGHT -> new String[][]{{"LIGHT", "ice"}, {c.lightBlock + " / SKY " + c.lightSky, c.lightBlock < 8 ? "hot" : "white"}};
            case HUM -> new String[][]{{"HUM", "ice"}, {Math.round(c.hum * 100) + "%" + (c.wx.rain || c.wx.storm ? "  RAIN" : ""), "white"}};
            case SOLAR -> new String[][]{{"SOLAR", "ice"}, {Math.round(solar(c.wx.tod) * 100) + "%  " + c.wx.time, "white"}};
            case VITALS -> new String[][]{{"VITALS", "ice"},
                {String.format(Locale.ROOT, "HP %.0f", c.pl.getHealth()), c.pl.getHealth() < 7 ? "hot" : "white"},
                {"FOOD " + c.pl.getFoodData().getFoodLevel(), "white"},
                {"ARMR " + c.pl.getArmorValue(), "ink"}};
            case THREAT -> threatRows(c);
            case BIOME -> new String[][]{{"BIOME", "ice"}, {c.biome, "white"}, {c.wx.temp + (c.rainy ? "  WET" : "  DRY"), "white"}, {"ALT " + (int) c.pl.getY(), "ink"}};
            case SYSTEM -> new String[][]{{"SYSTEM", "ice"}, {"UNIT " + c.unit, "white"}, {c.wd + "\u00D7" + c.ht + "  " + c.cols + "C" + c.rows + "R", "white"}, {"FACE " + c.face.getSerializedName().toUpperCase(Locale.ROOT), "ink"}};
            case MOON -> new String[][]{{"MOON", "ice"}, {"PHASE " + c.moon, "white"}, {MOON_NAMES[c.moon], "white"}, {"SKY " + c.lightSky, "ink"}};
            case GEAR -> gearRows(c);
            case AIR -> new String[][]{{"AIR", "ice"},
                {c.pl.getAirSupply() >= c.pl.getMaxAirSupply() ? "NOMINAL" : (c.pl.getAirSupply() * 100 / Math.max(1, c.pl.getMaxAirSupply())) + "%",
                 c.pl.getAirSupply() >= c.pl.getMaxAirSupply() ? "white" : "hot"},
                {c.pl.isUnderWater() ? "SUBMERGED" : "SURFACE", "ink"}};
            case CREW -> new String[][]{{"CREW", "ice"}, {"LVL " + c.pl.experienceLevel, "white"},
                {String.format(Locale.ROOT, "NEXT %.0f%%", c.pl.experienceProgress * 100), "white"}, {c.pl.isCreative() ? "CREATIVE" : "SURVIVAL", "ink"}};
            case PERF -> new String[][]{{"PERF", "ice"}, {c.mc.getFps() + " FPS", "white"}, {"VIEW " + c.mc.options.renderDistance().get(), "white"}, {c.mc.isLocalServer() ? "LOCAL HOST" : "REMOTE", "ink"}};
            case LINK -> new String[][]{{"LINK", "ice"}, {HoloLink.online() ? "VECTOR" : "STANDBY", HoloLink.online() ? "white" : "ink"}, {c.tl.units + " UNIT" + (c.tl.units == 1 ? "" : "S") + " SEEN", "ink"}};
            case SPECIMEN -> specimenRows(c);
            case WAVE -> new String[][]{{"WAVE", "ice"}, {"L " + c.lightBlock + "  \u00B7  H " + Math.round(c.hum * 100) + "%", "ink"}};
            case RADAR -> new String[][]{{"RADAR", c.foes.isEmpty() ? "ice" : "hot"},
                {c.foes.isEmpty() ? "SWEEP CLEAR" : c.foes.size() + " CONTACT" + (c.foes.size() > 1 ? "S" : ""),
                 c.foes.isEmpty() ? "ink" : "hot"}};
        };
    }

    private static String[][] specimenRows(Ctx c) {
        if (c.subject == null) return new String[][]{{"SPECIMEN", "ice"}, {"NO CONTACT", "ink"}};
        boolean foe = c.subject instanceof Monster;
        return new String[][]{{"SPECIMEN", foe ? "hot" : "ice"},
            {trim(HoloScreenDraw.entityName(c.subject), 13), foe ? "hot" : "white"},
            {String.format(Locale.ROOT, "%.0fM  %s", c.subject.distanceTo(c.pl), foe ? "HOSTILE" : "FAUNA"), "ink"}};
    }
    /**
     * Indexed by the level's moon phase, 0 to 7, starting from the full moon.
     */
    private static final String[] MOON_NAMES = {"FULL", "WANING GIB", "LAST QTR", "WANING CRE", "NEW", "WAXING CRE", "FIRST QTR", "WAXING GIB"};

    private static String[][] storageRows(Ctx c) {
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"STORAGE", "ice"});
        // Zero units means no container was found in the scan box.
        if (c.tl.units == 0) { out.add(new String[]{"NO CONTAINERS", "ink"}); return out.toArray(new String[0][]); }
        // Containers were counted but none could be read, which happens when there is no
        // integrated server or their chunks are not loaded there.
        if (c.tl.read == 0) {
            out.add(new String[]{c.tl.units + " UNITS", "white"});
            out.add(new String[]{"OPEN TO SCAN", "ink"});
            return out.toArray(new String[0][]);
        }
        // With Locale.ROOT, "%,d" groups with commas, e.g. "12,345 IN 3".
        out.add(new String[]{String.format(Locale.ROOT, "%,d IN %d", c.tl.items, c.tl.units), "white"});
        // At most five item rows, as tally keeps only the top five.
        for (int i = 0; i < c.tl.names.length; i++)
            out.add(new String[]{trim(c.tl.names[i], 15) + "  \u00D7" + c.tl.counts[i], "ink"});
        return out.toArray(new String[0][]);
    }

    private static String[][] threatRows(Ctx c) {
        List<String[]> out = new ArrayList<>();
        int n = c.foes.size();
        out.add(new String[]{"THREAT", n == 0 ? "ice" : "hot"});
        if (n == 0) { out.add(new String[]{"SECTOR CLEAR", "ink"}); return out.toArray(new String[0][]); }
        out.add(new String[]{n + " CONTACT" + (n > 1 ? "S" : ""), "hot"});
        // foes is sorted nearest first, so these are the two closest hostiles.
        for (int i = 0; i < Math.min(2, n); i++) {
            Monster h = c.foes.get(i);
            out.add(new String[]{trim(HoloScreenDraw.entityName(h), 9) + String.format(Locale.ROOT, " %.0fM", h.distanceTo(c.pl)), "hot"});
        }
        return out.toArray(new String[0][]);
    }

    private static String[][] gearRows(Ctx c) {
        ItemStack held = c.pl.getMainHandItem();
        List<String[]> out = new ArrayList<>();
        out.add(new String[]{"GEAR", "ice"});
        if (held.isEmpty()) { out.add(new String[]{"HAND EMPTY", "ink"}); return out.toArray(new String[0][]); }
        out.add(new String[]{trim(held.getHoverName().getString().toUpperCase(Locale.ROOT), 13), "white"});
        if (held.isDamageableItem()) {
            // Remaining durability, truncated. Example: damage 50 of 250 gives 80%, and anything
            // below 20% is shown as a warning.
            int pct = (int) ((1.0 - (double) held.getDamageValue() / held.getMaxDamage()) * 100);
            out.add(new String[]{"WEAR " + pct + "%", pct < 20 ? "hot" : "white"});
        } else out.add(new String[]{"\u00D7" + held.getCount(), "white"});
        return out.toArray(new String[0][]);
    }

    /* ------------------------------------------------------------------
       figures: icons and traces drawn as line/quad geometry in the
       shared colour pass
       ------------------------------------------------------------------ */

    private static void figure(BufferBuilder b, Matrix4f m, P p, float[] r, float pad, float ts, Ctx c, float[] ic, float alpha, float k, float clock) {
        // Figures draw inside the plate minus pad on every side.
        float x0 = r[0] + pad, y0 = r[1] + pad, x1 = r[2] - pad, y1 = r[3] - pad;
        switch (p) {
            // square icon on the LEFT; the text column clears it (see cell())
            case SKY -> {
                float side = Math.min((r[3] - r[1]) * 0.60f, (r[2] - r[0]) * 0.40f);
                float rad = side * 0.42f;
                wxGlyph(b, m, c.wx, x0 + side / 2f, y1 - side * 0.55f, rad, ic, alpha);
            }
            case COMPASS -> {
                // The rose sits in the lower 52% of the plate, leaving the top for text. Its
                // radius is held to the smaller of that band's height over 2.4 and 45% of the
                // width.
                float av = (y1 - y0) * 0.52f;
                rose(b, m, (x0 + x1) / 2f, y0 + av / 2f, Math.min(av / 2.4f, (x1 - x0) * 0.45f), c, ic, alpha, k);
            }
            // Graphs fill the lower 48% of the plate, left to right, oldest sample first.
            case LIGHT -> graph(b, m, x0, y0, x1 - x0, (y1 - y0) * 0.48f, c.hist.ordered(c.hist.light), 1.0f, ic, alpha, k);
            case HUM -> graph(b, m, x0, y0, x1 - x0, (y1 - y0) * 0.48f, c.hist.ordered(c.hist.hum), 1.0f, ic, alpha, k);
            case SOLAR -> solarGraph(b, m, x0, y0, x1 - x0, (y1 - y0) * 0.48f, c.wx.tod, ic, alpha, k);
            // WAVE: light and humidity history as overlapping traces
            case WAVE -> wave(b, m, x0, y0, x1 - x0, (y1 - y0) * 0.55f, c, ic, alpha, k);
            // RADAR: top-down map of nearby hostiles around this unit
            case RADAR -> {
                float av = (y1 - y0) * 0.52f;
                radar(b, m, (x0 + x1) / 2f, y0 + av / 2f, Math.min(av / 2.4f, (x1 - x0) * 0.45f), c, clock, ic, alpha, k);
            }
            default -> {}
        }
    }

    /** Two traces between two baselines: light bright and thick, humidity
     *  fainter and thinner, with a short faint mid-line. */
    private static void wave(BufferBuilder b, Matrix4f m, float x0, float y0, float gw, float gh, Ctx c, float[] ic, float alpha, float k) {
        float t = 0.004f * k;
        // The two full-width baselines bound the traces, which trace() keeps between 3% and 97% of
        // the height.
        line(b, m, x0, y0, x0 + gw, y0, t, Z_RULE, ic[0], ic[1], ic[2], 0.28f * alpha);
        line(b, m, x0, y0 + gh, x0 + gw, y0 + gh, t, Z_RULE, ic[0], ic[1], ic[2], 0.28f * alpha);
        line(b, m, x0, y0 + gh * 0.5f, x0 + gw * 0.35f, y0 + gh * 0.5f, t * 0.6f, Z_RULE, ic[0], ic[1], ic[2], 0.12f * alpha);
        trace(b, m, x0, y0, gw, gh, c.hist.ordered(c.hist.light), 0.006f * k, ic, 0.82f * alpha, k);
        trace(b, m, x0, y0, gw, gh, c.hist.ordered(c.hist.hum), 0.004f * k, ic, 0.38f * alpha, k);
    }

    private static void trace(BufferBuilder b, Matrix4f m, float x0, float y0, float gw, float gh, float[] v, float th, float[] ic, float a, float k) {
        // A trace needs at least two samples to form a segment; fresh history has fewer for the
        // first seconds.
        if (v.length < 2) return;
        float px = 0, py = 0;
        for (int i = 0; i < v.length; i++) {
            float x = x0 + gw * i / (v.length - 1);
            // Clamping keeps each sample just inside the baselines so the line never sits on them.
            float y = y0 + Mth.clamp(v[i], 0.03f, 0.97f) * gh;
            if (i > 0) line(b, m, px, py, x, y, th, Z_RULE, ic[0], ic[1], ic[2], a);
            px = x; py = y;
        }
    }

    /** A range ring, quadrant ticks, a turning sweep line and the hostiles as
     *  orange blips at their xz bearing from this unit, distance scaled to 12
     *  blocks at the rim. */
    private static void radar(BufferBuilder b, Matrix4f m, float cx, float cy, float r, Ctx c, float clock, float[] ic, float alpha, float k) {
        float t = 0.005f * k;
        // Ring first, then ticks at east, north, west and south, drawn from 84% of the radius to
        // the rim.
        arc(b, m, cx, cy, r, 0f, (float) (Math.PI * 2), 28, t * 0.8f, ic, 0.40f * alpha);
        for (int i = 0; i < 4; i++) {
            float ang = (float) (Math.PI / 2 * i);
            float ca = Mth.cos(ang), sa = Mth.sin(ang);
            line(b, m, cx + ca * r * 0.84f, cy + sa * r * 0.84f, cx + ca * r, cy + sa * r, t, Z_RULE, ic[0], ic[1], ic[2], 0.55f * alpha);
        }
        // The sweep starts pointing up and turns clockwise, one turn every 160 ticks.
        float sw = (float) Math.PI / 2 - (clock % 160f) / 160f * 2 * (float) Math.PI;
        line(b, m, cx, cy, cx + Mth.cos(sw) * r * 0.96f, cy + Mth.sin(sw) * r * 0.96f, t, Z_RULE, ic[0], ic[1], ic[2], 0.50f * alpha);
        float hr = 1f, hg = 0.5411765f, hb = 0.3137255f, bs = 0.012f * k;
        for (Monster h : c.foes) {
            double dx = h.getX() - (c.at.getX() + 0.5), dz = h.getZ() - (c.at.getZ() + 0.5);
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 0.01) continue;
            // atan2(dx, -dz) is 0 for a hostile due north (negative z) and π/2 due east.
            float bear = (float) Math.atan2(dx, -dz); // 0 = north
            // Converts to screen angle, so north is up and east is right.
            float th = (float) Math.PI / 2 - bear;    // map: north = up
            // Distance scales linearly to the rim at 12 blocks and is clamped there. Example: 6
            // blocks away puts the blip at 45% of r.
            float rr = (float) Math.min(1.0, d / 12.0) * r * 0.90f;
            float px = cx + Mth.cos(th) * rr, py = cy + Mth.sin(th) * rr;
            quad(b, m, px - bs, py - bs, px + bs, py + bs, Z_RULE, hr, hg, hb, 0.9f * alpha);
        }
    }

    /* ------------------------------------------------------------------
       data snapshot + shared history
       ------------------------------------------------------------------ */

    private record Wx(String word, String temp, String time, String phase, long day, long tod, boolean storm, boolean rain, boolean night) {
        static Wx of(Level w, BlockPos at) {
            long tod = w.getDayTime() % 24000L;
            // Day time 0 is 06:00. Example: tod 13500 gives hour (13 + 6) % 24 = 19 and minute 500
            // × 60 / 1000 = 30, so "19:30".
            int hour = (int) ((tod / 1000L + 6) % 24), min = (int) (tod % 1000L * 60 / 1000);
            // Thunder counts as storm only, so storm and rain are never both true.
            boolean storm = w.isThundering(), rain = !storm && w.isRaining();
            boolean night = tod >= 13000L && tod < 23000L;
            String phase = tod < 6000L ? "MORNING" : tod < 12000L ? "MIDDAY" : tod < 13000L ? "DUSK" : tod < 23000L ? "NIGHT" : "DAWN";
            // Display temperature is the biome base temperature × 25 - 4, rounded. Example: 0.8
            // gives 16°C.
            int deg = Math.round(w.getBiome(at).value().getBaseTemperature() * 25f - 4f);
            return new Wx(storm ? "STORM" : rain ? "RAIN" : "CLEAR", deg + "\u00B0C",
                    String.format(Locale.ROOT, "%02d:%02d", hour, min), phase, w.getDayTime() / 24000L, tod, storm, rain, night);
        }
    }

    /**
     * Per-frame snapshot of everything the plates read, built once in of() and passed to both the
     * figure and the text passes.
     */
    private static final class Ctx {
        Minecraft mc; LocalPlayer pl; Direction face;
        Wx wx; Tally tl; Hist hist; List<Monster> foes; LivingEntity subject;
        BlockPos at;
        String dim, biome, unit;
        int lightBlock, lightSky, moon;
        int wd, ht, cols, rows;
        float hum; boolean rainy;
        int accent;

        static Ctx of(Minecraft mc, LocalPlayer pl, Level w, BlockPos at, Direction face, boolean pane, int wd, int ht, int cols, int rows, int accent) {
            Ctx c = new Ctx();
            // at is stored as an immutable copy, because the radar measures from it for the rest
            // of the frame.
            c.mc = mc; c.pl = pl; c.face = face; c.at = at.immutable(); c.accent = accent;
            c.wx = Wx.of(w, at);
            c.wd = wd; c.ht = ht; c.cols = cols; c.rows = rows;
            // Light is sampled in the open block in front of the face, not inside the glass.
            BlockPos front = at.relative(face);
            c.lightBlock = w.getBrightness(LightLayer.BLOCK, front);
            c.lightSky = w.getBrightness(LightLayer.SKY, front);
            Biome bio = w.getBiome(at).value();
            c.rainy = bio.hasPrecipitation();
            // Humidity: biomes with precipitation start at 0.62 - 0.18 × temperature, clamped to
            // 0.2–0.9; dry biomes start at 0.12. Example: temperature 0.8 gives 0.476, and a storm
            // adds 0.3 for 0.776.
            float base = c.rainy ? Mth.clamp(0.62f - bio.getBaseTemperature() * 0.18f, 0.2f, 0.9f) : 0.12f;
            c.hum = Mth.clamp(base + (c.wx.storm ? 0.3f : c.wx.rain ? 0.2f : 0f), 0.02f, 0.99f);
            c.moon = w.getMoonPhase();
            // Underscores become spaces and the text is upper-cased and trimmed to the plate
            // width.
            c.dim = trim(w.dimension().location().getPath().replace('_', ' ').toUpperCase(Locale.ROOT), 12);
            c.biome = trim(w.getBiome(at).unwrapKey().map(k -> k.location().getPath().replace('_', ' ').toUpperCase(Locale.ROOT)).orElse("UNKNOWN"), 14);
            // Four hex digits derived from the position, plus "P" for panes, so each unit shows a
            // stable code.
            c.unit = String.format(Locale.ROOT, "%04X", (int) (hash01(at, 0x2545F491) * 0xFFFF)) + (pane ? "P" : "");
            c.tl = tally(w, at);
            // History records the brighter of block and sky light, scaled from 0–15 to 0–1.
            c.hist = hist(w, at, Math.max(c.lightBlock, c.lightSky) / 15f, c.hum);
            Watch wt = watch(w, at);
            c.foes = new ArrayList<>(wt.foes.size());
            for (Monster h : wt.foes) if (h.isAlive()) c.foes.add(h);   // filter dead BETWEEN ~15-tick rescans
            // The subject is kept only while it is still alive.
            c.subject = wt.subject != null && wt.subject.isAlive() ? wt.subject : null;
            return c;
        }
    }

    /** One entity scan feeds RADAR, THREAT and SPECIMEN: the hostiles within 12
     *  blocks sorted nearest first, plus a specimen subject (nearest hostile,
     *  else the nearest living non-player). Cached 15 ticks per position; the
     *  reader filters out entities that died since. */
    private record Watch(long tick, List<Monster> foes, LivingEntity subject) {}
    private static final HashMap<BlockPos, Watch> WATCHES = new HashMap<>();

    private static Watch watch(Level w, BlockPos at) {
        long now = w.getGameTime();
        Watch c = WATCHES.get(at);
        // A cached scan younger than 15 ticks is reused as is.
        if (c != null && now - c.tick < 15) return c;
        // The map is emptied outright rather than trimmed once it holds more than 64 positions, so
        // other units rescan on their next call.
        if (WATCHES.size() > 64) WATCHES.clear();
        double cx = at.getX() + 0.5, cy = at.getY() + 0.5, cz = at.getZ() + 0.5;
        // AABB(at) is the 1 × 1 × 1 block box; inflating by 12 makes a 25-block cube around it.
        List<Monster> foes = w.getEntitiesOfClass(Monster.class, new AABB(at).inflate(12), e -> e.isAlive());
        // Sorted by squared distance to the block centre; squaring keeps the same order as true
        // distance.
        foes.sort((e1, e2) -> Double.compare(e1.distanceToSqr(cx, cy, cz), e2.distanceToSqr(cx, cy, cz)));
        LivingEntity subject = foes.isEmpty() ? null : foes.get(0);
        if (subject == null) {
            double best = Double.MAX_VALUE;
            for (LivingEntity le : w.getEntitiesOfClass(LivingEntity.class, new AABB(at).inflate(12),
                    q -> q.isAlive() && !(q instanceof Player))) {
                double d = le.distanceToSqr(cx, cy, cz);
                if (d < best) { best = d; subject = le; }
            }
        }
        Watch nc = new Watch(now, foes, subject);
        // Stored under an immutable copy so the key cannot change after insertion.
        WATCHES.put(at.immutable(), nc);
        return nc;
    }

    /** SPECIMEN dummies: one cached entity per type, dropped when the client
     *  level changes. A type that fails to create or render lands in BROKEN and
     *  is skipped from then on. */
    private static final HashMap<EntityType<?>, Entity> SPECIMEN_CACHE = new HashMap<>();
    private static final HashSet<EntityType<?>> BROKEN = new HashSet<>();
    private static Level specimenWorld;

    /** The cached dummy for a type, or null if there is no level or the type is broken. */
    static Entity dummyOf(Minecraft mc, EntityType<?> type) {
        Level w = mc.level;
        if (w == null || BROKEN.contains(type)) return null;
        // Dummies belong to one level, so the cache is emptied when the client level object
        // changes.
        if (w != specimenWorld) { SPECIMEN_CACHE.clear(); specimenWorld = w; }
        // More than 16 cached types empties the whole cache.
        if (SPECIMEN_CACHE.size() > 16) SPECIMEN_CACHE.clear();
        Entity e = SPECIMEN_CACHE.get(type);
        if (e == null) {
            e = type.create(w);
            // A type that cannot create an entity is recorded as broken and never tried again.
            if (e == null) { BROKEN.add(type); return null; }
            SPECIMEN_CACHE.put(type, e);
        }
        return e;
    }

    private static void specimen(PoseStack ms, MultiBufferSource vcp, Ctx c, float[] r, float clock, float alpha) {
        LivingEntity live = c.subject;
        // Holograms are skipped on nearly faded panels, below 15% alpha.
        if (live == null || alpha < 0.15f) return;
        Entity dummy = dummyOf(c.mc, live.getType());
        if (dummy == null) return;
        float cw = r[2] - r[0], chh = r[3] - r[1];
        // The scale fits the dummy's box to 52% of the plate height and 70% of its width, with
        // 0.35 as the smallest size used. Example: a 0.6 × 1.2 plate and a 1.95-tall, 0.6-wide
        // entity give min(0.312 / 1.95, 0.84 / 0.87) = 0.16.
        float s = Math.min(chh * 0.52f / Math.max(0.35f, dummy.getBbHeight()), cw * 0.70f / Math.max(0.35f, dummy.getBbWidth() * 1.45f));
        boolean foe = live instanceof Monster;
        float[] tint = foe ? new float[]{1f, 0.5411765f, 0.3137255f} : toF(c.accent);
        EntityRenderDispatcher disp = c.mc.getEntityRenderDispatcher();
        ms.pushPose();
        // The model stands near the plate bottom, just in front of the panel's text layer.
        ms.translate((r[0] + r[2]) / 2f, r[1] + chh * 0.06f, 0.014f);   // just in front of the panel
        ms.mulPose(Axis.YP.rotationDegrees(clock * 0.75f));
        ms.scale(s, s, s);
        disp.setRenderShadow(false);
        // The finally block always restores shadows and pops the pose, even when rendering throws,
        // so the pose stack stays balanced.
        try {
            disp.render(dummy, 0, 0, 0, 0f, 1f, ms,
                    new Holo(vcp, tint[0], tint[1], tint[2], 0.55f * alpha, 0.88f), 0xF000F0);
        } catch (Throwable e) {
            // Any failure marks the type as broken, so the next frame skips it instead of failing
            // again.
            BROKEN.add(live.getType());
        } finally {
            disp.setRenderShadow(true);
            ms.popPose();
        }
    }

    /** The held item as a spinning tinted hologram in the GEAR plate. */
    private static void gearHolo(PoseStack ms, MultiBufferSource vcp, Ctx c, float[] r, float clock, float alpha) {
        ItemStack held = c.pl.getMainHandItem();
        if (held.isEmpty() || alpha < 0.15f) return;
        // The item's size is 42% of the plate's shorter side.
        float s = Math.min(r[2] - r[0], r[3] - r[1]) * 0.42f;
        float[] tint = toF(c.accent);
        float mix = 0.80f;
        ms.pushPose();
        ms.translate((r[0] + r[2]) / 2f, r[1] + (r[3] - r[1]) * 0.34f, 0.014f);
        ms.mulPose(Axis.YP.rotationDegrees(clock * 1.1f));
        ms.scale(s, s, s);
        // tinted by the accent, shaded by the item's own luminance
        c.mc.getItemRenderer().renderStatic(held, ItemDisplayContext.NONE, 0xF000F0,
                OverlayTexture.NO_OVERLAY, ms,
                new Holo(vcp, tint[0], tint[1], tint[2], 0.60f * alpha, mix), c.pl.level(), (int) c.at.asLong());
        ms.popPose();
    }

    /** Buffer source that tints vertex colours toward a hue by luminance, scales
     *  alpha, and swaps the cutout block sheet for the translucent item sheet so
     *  the hologram stays see-through. */
    record Holo(MultiBufferSource inner, float r, float g, float b, float a, float mix) implements MultiBufferSource {
        @Override public VertexConsumer getBuffer(RenderType type) {
            // Only the cutout block sheet is swapped; every other render type passes through
            // unchanged.
            RenderType use = type == Sheets.cutoutBlockSheet() ? Sheets.translucentItemSheet() : type;
            return new HoloVertex(inner.getBuffer(use), r, g, b, a, mix);
        }
    }

    static final class HoloVertex implements VertexConsumer {
        private final VertexConsumer d; private final float r, g, b, a, mix;
        private HoloVertex(VertexConsumer d, float r, float g, float b, float a, float mix) { this.d = d; this.r = r; this.g = g; this.b = b; this.a = a; this.mix = mix; }
        @Override public VertexConsumer addVertex(float x, float y, float z) { d.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int cr, int cg, int cb, int ca) {
            // Luminance uses weights 0.30, 0.59 and 0.11, which sum to 1, so white gives 1 and
            // black gives 0.
            float lum = (cr * 0.30f + cg * 0.59f + cb * 0.11f) / 255f;
            // Alpha is the source alpha scaled by a and clamped to 0–255.
            d.setColor(mixc(cr, r * lum), mixc(cg, g * lum), mixc(cb, b * lum), Mth.clamp((int) (ca * a), 0, 255));
            return this;
        }
        /**
         * Blends the source channel with the tinted luminance. Example: a white vertex, tint red
         * 0.4 and mix 0.88 give 255 × 0.12 + 0.4 × 255 × 0.88 ≈ 120.
         */
        private int mixc(int src, float tint) { float v = src * (1f - mix) + tint * 255f * mix; return Mth.clamp((int) v, 0, 255); }
        @Override public VertexConsumer setUv(float u, float v) { d.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { d.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { d.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { d.setNormal(x, y, z); return this; }
    }

    /**
     * Sixteen entries, indexed by dye id.
     */
    private static final int[] RAW_ACCENT = {
            0xECF2F6, 0xFF9A3C, 0xE06CE0, 0x6FC4FF, 0xFFD84C, 0x9BE85A,
            0xFF9EC0, 0x9AA8B2, 0xC3CFD6, 0x4FD8E8, 0xB07CFF, 0x6D8CFF,
            0xC49A6C, 0x7CC47C, 0xFF6A55, 0x7E8FA0 };

    private static int accentOf(Block b) {
        DyeColor dc = b instanceof InfoGlassBlock g ? g.color()
                : b instanceof InfoGlassPaneBlock p ? p.color() : null;
        // No colour, or white, uses the theme colour instead of the table.
        if (dc == null || dc == DyeColor.WHITE) return HoloTheme.themeIce();
        return readable(RAW_ACCENT[dc.getId()]);
    }

    /** Lifts dark accent colours toward white until their luminance reaches
     *  0.25, keeping the hue, so they stay legible on the dark glass. */
    private static int readable(int rgb) {
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // Luminance with weights that sum to 1, so blending toward white by k gives exactly l + (1
        // - l)k, which equals 0.25.
        float l = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        if (l >= 0.25f) return rgb;
        // Worked example: 0x202040 has l ≈ 0.135, so k ≈ 0.133, and the result is 0x3E3E59, whose
        // luminance is 0.25.
        float k = (0.25f - l) / (1f - l);   // blend toward white
        int rr = Math.min(255, Math.round((r + (1f - r) * k) * 255));
        int gg = Math.min(255, Math.round((g + (1f - g) * k) * 255));
        int bb = Math.min(255, Math.round((b + (1f - b) * k) * 255));
        return (rr << 16) | (gg << 8) | bb;
    }

    private static float[] toF(int rgb) {
        return new float[]{(rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f};
    }

    /**
     * items is the total stack count, units the containers counted, read the containers whose
     * contents were read, and names and counts the top five item types.
     */
    private record Tally(long tick, long items, int units, int read, String[] names, int[] counts) {}
    private static final HashMap<BlockPos, Tally> TALLY = new HashMap<>();

    private static Tally tally(Level w, BlockPos center) {
        long now = w.getGameTime();
        Tally c = TALLY.get(center);
        // A cached tally younger than 40 ticks is reused.
        if (c != null && now - c.tick < 40) return c;
        if (TALLY.size() > 64) TALLY.clear();
        long items = 0; int units = 0, read = 0;
        Map<Item, Integer> bag = new HashMap<>();
        Minecraft mc = Minecraft.getInstance();
        // contents are read from the integrated server's block entities; without
        // one, containers are counted but not read
        IntegratedServer srv = mc.getSingleplayerServer();
        // Without an integrated server, or without a client level, sw stays null and every
        // container is counted but unread.
        ServerLevel sw = srv != null && mc.level != null ? srv.getLevel(mc.level.dimension()) : null;
        // Scans a 13 × 9 × 13 box, which is 1521 positions, around the anchor.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-6, -4, -6), center.offset(6, 4, 6))) {
            BlockState st = w.getBlockState(p);
            if (!st.hasBlockEntity()) continue;
            // The LEFT half of a double chest is not counted as a unit, so a double chest counts
            // once. Its own slots are still read below.
            boolean half = st.hasProperty(ChestBlock.TYPE) && st.getValue(ChestBlock.TYPE) == ChestType.LEFT;
            if (!(w.getBlockEntity(p) instanceof Container)) continue;
            if (!half) units++;
            // Containers in chunks the server has not loaded are counted but not read.
            if (sw == null || !sw.hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
            if (!(sw.getChunkAt(p).getBlockEntity(p) instanceof Container si)) continue;
            read++;
            for (int i = 0; i < si.getContainerSize(); i++) {
                ItemStack s = si.getItem(i);
                if (s.isEmpty()) continue;
                items += s.getCount();
                bag.merge(s.getItem(), s.getCount(), Integer::sum);
            }
        }
        List<Map.Entry<Item, Integer>> top = new ArrayList<>(bag.entrySet());
        // count desc, then NAME asc: the same holdings must show the same rows tick
        // to tick—equal counts float to arbitrary order and the plate flickers
        top.sort((x, y) -> { int d = Integer.compare(y.getValue(), x.getValue()); return d != 0 ? d : name(x.getKey()).compareTo(name(y.getKey())); });
        // Only the five largest holdings are kept.
        int n = Math.min(5, top.size());
        String[] names = new String[n]; int[] counts = new int[n];
        for (int i = 0; i < n; i++) { names[i] = name(top.get(i).getKey()); counts[i] = top.get(i).getValue(); }
        Tally nc = new Tally(now, items, units, read, names, counts);
        TALLY.put(center.immutable(), nc);
        return nc;
    }

    private static String name(Item it) { return new ItemStack(it).getHoverName().getString().toUpperCase(Locale.ROOT); }

    private static final class Hist {
        /**
         * Ring buffer of N samples for both series: head is the next write slot and n the number
         * filled, which grows to N and then stays there.
         */
        static final int N = 32;
        /**
         * Starting far in the past makes the first hist() call take a sample at once.
         */
        long last = -1000;
        int n = 0, head = 0;
        final float[] light = new float[N], hum = new float[N];
        void push(float l, float h) {
            light[head] = l; hum[head] = h;
            head = (head + 1) % N; if (n < N) n++;
        }
        float[] ordered(float[] src) {   // oldest -> newest
            float[] out = new float[n];
            // Adding 2N keeps the index positive before the modulo. Example: full buffer, head 5:
            // i = 0 reads slot (5 - 32 + 0 + 64) % 32 = 5, the oldest sample.
            for (int i = 0; i < n; i++) out[i] = src[(head - n + i + N * 2) % N];
            return out;
        }
    }

    private static final HashMap<BlockPos, Hist> HIST = new HashMap<>();

    private static Hist hist(Level w, BlockPos anchor, float light, float hum) {
        // More than 64 tracked positions empties the map, and those units restart their graphs
        // from empty.
        if (HIST.size() > 64) HIST.clear();
        Hist h = HIST.computeIfAbsent(anchor.immutable(), p -> new Hist());
        long now = w.getGameTime();
        // One sample per 20 game ticks, however many frames are drawn.
        if (now - h.last >= 20) {   // one sample per second
            h.last = now;
            h.push(Mth.clamp(light, 0f, 1f), Mth.clamp(hum, 0f, 1f));
        }
        return h;
    }

    /** 0 at midnight, 1 at noon: a sun arc over the day. */
    private static float solar(long tod) {
        // Sine over a 24000-tick day, scaled by 1.25 and raised by 0.06. tod 6000 (12:00) clamps
        // to 1, tod 0 and 12000 give 0.06, and tod 18000 clamps to 0.
        float s = Mth.sin((float) (2 * Math.PI * (tod % 24000L) / 24000.0));
        return Mth.clamp(s * 1.25f + 0.06f, 0f, 1f);
    }

    /* ==================================================================
       one blended position-colour pass for sheets, rules and icons,
       without depth writes or culling
       ================================================================== */

    private static BufferBuilder beginQuads() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off, so the translucent layers do not hide each other or the holograms
        // behind them; culling is off so quads show from either winding.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    private static void endQuads() {
        // Restores depth writes, culling and blending after the batch has been flushed.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Lines between the unit's blocks, with a small per-position brightness
     *  jitter per line. */
    private static void mullions(BufferBuilder b, Matrix4f m, float hw, float hh, int wd, int ht,
                                 float k, BlockPos at, float[] ic, float alpha) {
        float t = 0.005f * k;
        float a = 0.17f * alpha;
        for (int i = 1; i < wd; i++) {
            // Lines are spread evenly across the panel width. Example: wd 2 puts one line at x =
            // 0.
            float x = -hw + 2f * hw * i / wd;
            line(b, m, x, -hh, x, hh, t, Z_RULE, ic[0], ic[1], ic[2], a * jitter(at, i));
        }
        for (int i = 1; i < ht; i++) {
            float y = -hh + 2f * hh * i / ht;
            // Row lines are dimmer (×0.72) and use jitter indices offset by 64 so they do not
            // repeat the column values.
            line(b, m, -hw, y, hw, y, t, Z_RULE, ic[0], ic[1], ic[2], a * 0.72f * jitter(at, 64 + i));
        }
    }

    private static float jitter(BlockPos at, int idx) {
        // Brightness factor between 0.96 and 1.04, fixed per position and line index.
        return 0.96f + hash01(at, 0x9E3779B9 + idx * 0x85EBCA6B) * 0.08f;
    }

    /** A faint full outline plus brighter corner brackets that reach slightly
     *  past the edge; both brighten with the fresnel term. */
    private static void frame(BufferBuilder b, Matrix4f m, float hw, float hh, float k, float[] ic, float alpha, float fres) {
        float t = 0.0075f * k;
        // Bracket length example: k 1.4, hw 1.94 and hh 1.44 give min(0.34, 0.3456) × 1.4 + 0.08 =
        // 0.556.
        float len = Math.min(0.34f, 0.24f * Math.min(hw, hh)) * k + 0.08f;
        // Brackets overshoot the corner by 0.03k, capped just under 0.045.
        float over = Math.min(k * 0.03f, 0.044999998f);
        float lift = 1f + 0.85f * fres * fres;     // brighter at grazing angles
        float a = Math.min(1f, 0.72f * alpha * lift);
        // the full outline, faint; the brackets carry the weight
        float ea = Math.min(1f, 0.34f * alpha * lift);
        float et = t * 0.85f;
        line(b, m, -hw, hh, hw, hh, et, Z_RULE, ic[0], ic[1], ic[2], ea);
        line(b, m, -hw, -hh, hw, -hh, et, Z_RULE, ic[0], ic[1], ic[2], ea);
        line(b, m, -hw, -hh, -hw, hh, et, Z_RULE, ic[0], ic[1], ic[2], ea);
        line(b, m, hw, -hh, hw, hh, et, Z_RULE, ic[0], ic[1], ic[2], ea);
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                // Each corner gets a horizontal and a vertical arm, starting len inside the corner
                // and ending `over` past it.
                line(b, m, sx * (hw - len), sy * hh, sx * (hw + over), sy * hh, t, Z_RULE, ic[0], ic[1], ic[2], a);
                line(b, m, sx * hw, sy * (hh - len), sx * hw, sy * (hh + over), t, Z_RULE, ic[0], ic[1], ic[2], a);
            }
    }

    /** A pale wash that grows at grazing angles and vanishes face-on, plus a
     *  diagonal sheen from the top left. */
    private static void sheet(BufferBuilder b, Matrix4f m, float hw, float hh, float fres, float alpha) {
        float f2 = fres * fres;
        float wash = 0.055f * f2 * alpha;
        // The wash and the sheen are skipped when their alpha would be under 0.002, which happens
        // whenever the panel is seen face-on (fres near 0).
        if (wash > 0.002f) {
            b.addVertex(m, -hw, -hh, 0).setColor(0.78f, 0.86f, 0.92f, wash * 0.94f);
            b.addVertex(m, hw, -hh, 0).setColor(0.78f, 0.86f, 0.92f, wash * 1.05f);
            b.addVertex(m, hw, hh, 0).setColor(0.78f, 0.86f, 0.92f, wash * 0.92f);
            b.addVertex(m, -hw, hh, 0).setColor(0.78f, 0.86f, 0.92f, wash * 1.08f);
        }
        float sh = 0.075f * f2 * alpha;
        if (sh > 0.002f) {
            // The sheen is a skewed quad from the top-left corner that fades to zero toward the
            // lower middle.
            b.addVertex(m, -hw,       hh, 0).setColor(0.88f, 0.93f, 0.97f, sh);
            b.addVertex(m, -hw * 0.10f, hh, 0).setColor(0.88f, 0.93f, 0.97f, sh * 0.20f);
            b.addVertex(m,  hw * 0.42f, -hh, 0).setColor(0.88f, 0.93f, 0.97f, 0f);
            b.addVertex(m, -hw * 0.62f, -hh, 0).setColor(0.88f, 0.93f, 0.97f, sh * 0.35f);
        }
    }

    /** Dark gradient bands along the inner edges: strongest at the top,
     *  fainter at the bottom and sides. */
    private static void inset(BufferBuilder b, Matrix4f m, float hw, float hh, float k, float alpha) {
        // Band depth is 0.11k, but no more than 30% of the shorter half extent, so small panels
        // keep a clear centre.
        float d = Math.min(0.11f * k, Math.min(hw, hh) * 0.30f);
        float a = 0.15f * alpha;
        float r = 0.05f, g = 0.08f, bl = 0.11f;   // cool-shifted dark
        // The top band is darkest at the panel's top edge; the bottom and side bands are darkest
        // at their outer edges and fade inward.
        gradY(b, m, -hw, hh - d, hw, hh, r, g, bl, 0f, a);
        gradY(b, m, -hw, -hh, hw, -hh + d, r, g, bl, a * 0.45f, 0f);
        gradX(b, m, -hw, -hh, -hw + d, hh, r, g, bl, a * 0.6f, 0f);
        gradX(b, m, hw - d, -hh, hw, hh, r, g, bl, 0f, a * 0.6f);
    }

    /** Vertical gradient quad (a0 bottom, a1 top). */
    private static void gradY(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                              float r, float g, float bl, float a0, float a1) {
        b.addVertex(m, x0, y0, 0).setColor(r, g, bl, a0);
        b.addVertex(m, x1, y0, 0).setColor(r, g, bl, a0);
        b.addVertex(m, x1, y1, 0).setColor(r, g, bl, a1);
        b.addVertex(m, x0, y1, 0).setColor(r, g, bl, a1);
    }

    /** Horizontal gradient quad (a0 left, a1 right). */
    private static void gradX(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                              float r, float g, float bl, float a0, float a1) {
        b.addVertex(m, x0, y0, 0).setColor(r, g, bl, a0);
        b.addVertex(m, x1, y0, 0).setColor(r, g, bl, a1);
        b.addVertex(m, x1, y1, 0).setColor(r, g, bl, a1);
        b.addVertex(m, x0, y1, 0).setColor(r, g, bl, a0);
    }

    /** 0 facing the viewer → 1 at grazing, from the posed quad's normal and the
     *  direction to the camera. */
    private static float fresnel(PoseStack ms) {
        Matrix4f m = ms.last().pose();
        // Transforms the panel origin and a point one unit out along +Z; the origin's position
        // stands for the direction from the eye, which sits at the pose-space origin.
        Vector3f o = m.transformPosition(new Vector3f(0, 0, 0));
        Vector3f f = m.transformPosition(new Vector3f(0, 0, 1));
        float nx = f.x - o.x, ny = f.y - o.y, nz = f.z - o.z;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        float vl = (float) Math.sqrt(o.x * o.x + o.y * o.y + o.z * o.z);
        if (nl < 1e-5f || vl < 1e-5f) return 0f;   // degenerate pose: treat as face-on
        // Cosine of the angle between the panel normal and the direction to the eye.
        float d = (nx * -o.x + ny * -o.y + nz * -o.z) / (nl * vl);
        // Seen face-on, |d| is 1, which gives 0; edge-on, d is 0, which gives 1.
        return Mth.clamp(1f - Math.abs(d), 0f, 1f);
    }

    /** A short rule under the header, across the left 45% of the panel. */
    private static void headRule(BufferBuilder b, Matrix4f m, float hw, float hh, float head, float k, float[] ic, float alpha) {
        float y = hh - head;
        // Sits on the line where the header band ends and the plate grid begins.
        line(b, m, -hw, y, -hw + 2f * hw * 0.45f, y, 0.005f * k, Z_RULE, ic[0], ic[1], ic[2], 0.55f * alpha);
    }

    /** Corner ticks on a plate's top-left and bottom-right corners. */
    private static void corners(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float len, float[] ic, float a) {
        float t = 0.0055f;
        // Two ticks at the top-left corner, pointing right and down, and two at the bottom-right,
        // pointing left and up.
        line(b, m, x0, y1, x0 + len, y1, t, Z_RULE, ic[0], ic[1], ic[2], a);
        line(b, m, x0, y1, x0, y1 - len, t, Z_RULE, ic[0], ic[1], ic[2], a);
        line(b, m, x1, y0, x1 - len, y0, t, Z_RULE, ic[0], ic[1], ic[2], a);
        line(b, m, x1, y0, x1, y0 + len, t, Z_RULE, ic[0], ic[1], ic[2], a);
    }

    /** Slow falling scanline, phase-offset per position. */
    private static void scanline(BufferBuilder b, Matrix4f m, float hw, float hh, float k, float clock, BlockPos at, float[] ic, float alpha) {
        // The scanline moves 0.003 of the panel height per tick, so it falls top to bottom in
        // about 333 ticks; a per-position hash sets its start.
        float t1 = ((clock * 0.003f) + hash01(at, 0x51ED270B)) % 1f;
        float y1 = hh - t1 * 2f * hh;
        float th = 0.0015f * k;
        quad(b, m, -hw, y1 - th, hw, y1 + th, Z_BASE, ic[0], ic[1], ic[2], 0.10f * alpha);
    }

    /* ------------------------------------------------------------------
       hologram primitives
       ------------------------------------------------------------------ */

    private static void wxGlyph(BufferBuilder b, Matrix4f m, Wx wx, float cx, float cy, float r, float[] ic, float alpha) {
        float t = 0.011f;
        float a = 0.85f * alpha;
        // Storm and rain take priority over night, and day is the fallback.
        if (wx.storm || wx.rain) {
            cloud(b, m, cx, cy + r * 0.25f, r, t, ic, a);
            if (wx.storm) {
                // storm and rain win over night; the bolt is drawn in warning orange
                float hr = 1f, hg = 0.5411765f, hb = 0.3137255f;
                // The bolt is a three-segment zigzag below the cloud.
                line(b, m, cx + r * 0.10f, cy - r * 0.10f, cx - r * 0.18f, cy - r * 0.55f, t * 1.2f, Z_RULE, hr, hg, hb, a);
                line(b, m, cx - r * 0.18f, cy - r * 0.55f, cx + r * 0.10f, cy - r * 0.55f, t * 1.2f, Z_RULE, hr, hg, hb, a);
                line(b, m, cx + r * 0.10f, cy - r * 0.55f, cx - r * 0.14f, cy - r * 1.05f, t * 1.2f, Z_RULE, hr, hg, hb, a);
            } else {
                for (int i = 0; i < 3; i++) {
                    // Three slanted rain streaks, 0.45r apart, centred under the cloud.
                    float x = cx - r * 0.45f + i * r * 0.45f;
                    line(b, m, x, cy - r * 0.18f, x - r * 0.22f, cy - r * 0.72f, t, Z_RULE, ic[0], ic[1], ic[2], a * 0.9f);
                }
            }
        } else if (wx.night) {
            // Night shows a ring with a small cross-shaped star up and to the right.
            circle(b, m, cx, cy, r * 0.78f, t, ic, a);
            star(b, m, cx + r * 1.05f, cy + r * 0.55f, r * 0.16f, t, ic, a * 0.85f);
        } else {
            circle(b, m, cx, cy, r * 0.62f, t, ic, a);
            // The sun's four rays sit at 0°, 90°, 180° and 270°, from 0.80r to 1.05r.
            for (int i = 0; i < 4; i++) {
                float ang = i * (float) Math.PI / 2f;
                float ca = Mth.cos(ang), sa = Mth.sin(ang);
                line(b, m, cx + ca * r * 0.80f, cy + sa * r * 0.80f, cx + ca * r * 1.05f, cy + sa * r * 1.05f,
                        t, Z_RULE, ic[0], ic[1], ic[2], a);
            }
        }
    }

    private static void cloud(BufferBuilder b, Matrix4f m, float cx, float cy, float r, float t, float[] ic, float a) {
        // Arc angles are in radians: a left lobe on the upper-left side and a larger right lobe,
        // over a flat base line.
        arc(b, m, cx - r * 0.34f, cy - r * 0.10f, r * 0.38f, 1.6f, 4.7f, 8, t, ic, a);
        arc(b, m, cx + r * 0.22f, cy - r * 0.02f, r * 0.52f, -1.2f, 1.9f, 10, t, ic, a);
        line(b, m, cx - r * 0.62f, cy - r * 0.44f, cx + r * 0.68f, cy - r * 0.44f, t, Z_RULE, ic[0], ic[1], ic[2], a);
    }

    private static void circle(BufferBuilder b, Matrix4f m, float cx, float cy, float r, float t, float[] ic, float a) {
        arc(b, m, cx, cy, r, 0f, (float) (Math.PI * 2), 20, t, ic, a);
    }

    private static void arc(BufferBuilder b, Matrix4f m, float cx, float cy, float r, float a0, float a1, int n, float t, float[] ic, float a) {
        // Approximates the arc from a0 to a1 with n straight segments; for the full rings, more
        // segments make rounder circles.
        float px = cx + r * Mth.cos(a0), py = cy + r * Mth.sin(a0);
        for (int i = 1; i <= n; i++) {
            float ang = a0 + (a1 - a0) * i / n;
            float nx = cx + r * Mth.cos(ang), ny = cy + r * Mth.sin(ang);
            line(b, m, px, py, nx, ny, t, Z_RULE, ic[0], ic[1], ic[2], a);
            px = nx; py = ny;
        }
    }

    private static void star(BufferBuilder b, Matrix4f m, float cx, float cy, float r, float t, float[] ic, float a) {
        line(b, m, cx - r, cy, cx + r, cy, t * 0.8f, Z_RULE, ic[0], ic[1], ic[2], a);
        line(b, m, cx, cy - r, cx, cy + r, t * 0.8f, Z_RULE, ic[0], ic[1], ic[2], a);
    }

    /** Rolling samples left to right over two axes, the newest capped with a dot. */
    private static void graph(BufferBuilder b, Matrix4f m, float x0, float y0, float gw, float gh, float[] v, float scale, float[] ic, float alpha, float k) {
        float t = 0.0045f * k;
        line(b, m, x0, y0, x0, y0 + gh, t, Z_RULE, ic[0], ic[1], ic[2], 0.4f * alpha);
        line(b, m, x0, y0, x0 + gw, y0, t, Z_RULE, ic[0], ic[1], ic[2], 0.4f * alpha);
        float mid = y0 + gh * 0.5f;
        line(b, m, x0, mid, x0 + gw * 0.42f, mid, t * 0.6f, Z_RULE, ic[0], ic[1], ic[2], 0.12f * alpha);
        // Axes and mid-line are drawn even without data; the trace needs at least two samples.
        if (v.length < 2) return;
        float px = 0, py = 0;
        for (int i = 0; i < v.length; i++) {
            float x = x0 + gw * i / (v.length - 1);
            // Samples are scaled, then clamped to 2%–100% of the height.
            float y = y0 + Mth.clamp(v[i] * scale, 0.02f, 1f) * gh;
            if (i > 0) line(b, m, px, py, x, y, 0.006f * k, Z_RULE, ic[0], ic[1], ic[2], 0.8f * alpha);
            px = x; py = y;
        }
        // A small square marks the newest sample, the last point reached by the loop.
        quad(b, m, px - 0.008f * k, py - 0.008f * k, px + 0.008f * k, py + 0.008f * k, Z_RULE, ic[0], ic[1], ic[2], 0.95f * alpha);
    }

    /** The day's sun curve, with a marker at the current time. */
    private static void solarGraph(BufferBuilder b, Matrix4f m, float x0, float y0, float gw, float gh, long tod, float[] ic, float alpha, float k) {
        float t = 0.0045f * k;
        line(b, m, x0, y0, x0, y0 + gh, t, Z_RULE, ic[0], ic[1], ic[2], 0.4f * alpha);
        line(b, m, x0, y0, x0 + gw, y0, t, Z_RULE, ic[0], ic[1], ic[2], 0.4f * alpha);
        int n = 20;
        float px = 0, py = 0;
        for (int i = 0; i < n; i++) {
            // The curve always spans one full day from tod 0 to 24000 in 19 segments; only the
            // marker moves.
            long s = 24000L * i / (n - 1);
            float x = x0 + gw * i / (n - 1);
            float y = y0 + solar(s) * gh;
            if (i > 0) line(b, m, px, py, x, y, 0.006f * k, Z_RULE, ic[0], ic[1], ic[2], 0.72f * alpha);
            px = x; py = y;
        }
        // The marker's x is the fraction of the day elapsed. Example: tod 6000 sits a quarter of
        // the way across.
        float nx = x0 + gw * (tod % 24000L) / 24000f;
        line(b, m, nx, y0, nx, y0 + gh, t, Z_RULE, ic[0], ic[1], ic[2], 0.85f * alpha);
    }

    /** A compass rose: ring, ticks, and the viewer's heading as a hot needle. */
    private static void rose(BufferBuilder b, Matrix4f m, float cx, float cy, float r, Ctx c, float[] ic, float alpha, float k) {
        float t = 0.005f * k;
        arc(b, m, cx, cy, r, 0f, (float) (Math.PI * 2), 28, t * 0.8f, ic, 0.45f * alpha);
        int n = 12;
        for (int i = 0; i < n; i++) {
            float ang = (float) (Math.PI * 2 * i / n);
            // With 12 ticks, every third is major: 0°, 90°, 180° and 270°.
            boolean maj = i % (n / 4) == 0;
            float in = r * (maj ? 0.76f : 0.88f);
            float ca = Mth.cos(ang), sa = Mth.sin(ang);
            line(b, m, cx + ca * in, cy + sa * in, cx + ca * r, cy + sa * r, t * (maj ? 1.2f : 0.7f), Z_RULE,
                    ic[0], ic[1], ic[2], (maj ? 0.7f : 0.32f) * alpha);
        }
        // Heading is yaw + 180 wrapped to 0–359, so north is 0 and east 90, turned so that 0
        // points up.
        float head = (float) Math.toRadians(wrap360(c.pl.getYRot() + 180));
        float th = (float) Math.PI / 2 - head;
        float ca = Mth.cos(th), sa = Mth.sin(th);
        float hr = 1f, hg = 0.5411765f, hb = 0.3137255f;
        line(b, m, cx - ca * r * 0.30f, cy - sa * r * 0.30f, cx + ca * r * 0.92f, cy + sa * r * 0.92f, 0.0075f * k, Z_RULE, hr, hg, hb, 0.9f * alpha);
        // A fixed tick above the ring marks north.
        line(b, m, cx, cy + r * 1.02f, cx, cy + r * 1.2f, t, Z_RULE, ic[0], ic[1], ic[2], 0.75f * alpha);
    }

    /* ------------------------------------------------------------------
       text
       ------------------------------------------------------------------ */

    /** Single-block readout: greeting, time, then day and weather. */
    private static String[][] lines(Level w, BlockPos at) {
        long tod = w.getDayTime() % 24000L;
        int hour = (int) ((tod / 1000L + 6) % 24);
        int min = (int) (tod % 1000L * 60 / 1000);
        // Greeting bands by day time: under 1000, under 6000, under 11000, under 13000, under
        // 23000, and the rest.
        String greet = tod < 1000 ? "GOOD MORNING" : tod < 6000 ? "MORNING"
                : tod < 11000 ? "MIDDAY" : tod < 13000 ? "EVENING" : tod < 23000 ? "GOOD NIGHT" : "DAWN";
        // Thunder is checked first, so a thunderstorm reads STORM even though it is also raining.
        String sky = w.isThundering() ? "STORM" : w.isRaining() ? "RAIN" : "CLEAR";
        return new String[][]{
            {greet, "ice"},
            {String.format(Locale.ROOT, "%02d:%02d", hour, min), "white"},
            {"DAY " + (w.getDayTime() / 24000L) + "  \u00B7  " + sky, w.isThundering() ? "hot" : "ink"},
        };
    }

    private static void text(PoseStack ms, MultiBufferSource vcp, Font tr, float x, float y, String[][] rows, float alpha, int accent) {
        ms.pushPose();
        ms.translate(x, y, Z_TEXT);
        // Fixed text scale; unlike cell(), rows are not shrunk to fit.
        ms.scale(TXT, -TXT, TXT);
        Matrix4f tm = ms.last().pose();
        float yy = 0;
        for (String[] r : rows) {
            int col = withAlpha(colOf(r[1], accent), alpha);
            tr.drawInBatch(r[0], 0, yy, col, false, tm, vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            yy += LINE;
        }
        ms.popPose();
    }

    private static void txt(PoseStack ms, MultiBufferSource vcp, Font tr, String s, float x, float y, float scale, int argb, int align) {
        float wpx = tr.width(s) * scale;
        // align below 0 is left, 0 centres on x, above 0 right-aligns so the text ends at x.
        float ax = align == 0 ? x - wpx / 2f : align > 0 ? x - wpx : x;
        ms.pushPose();
        ms.translate(ax, y, Z_TEXT);
        ms.scale(scale, -scale, scale);
        tr.drawInBatch(s, 0, 0, argb, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        ms.popPose();
    }

    private static int colOf(String key, int accent) {
        return switch (key) {
            case "ice" -> 0xFF000000 | accent;
            case "white" -> 0xFFE8ECEF;
            case "hot" -> HOT;
            // Any unrecognised key gets the ink colour at full alpha.
            default -> 0xFF000000 | HoloTheme.themeInk1();
        };
    }

    private static int withAlpha(int argb, float a) {
        // Scales the existing alpha byte by a clamped to 0–1. Example: 0xF0 (240) at a = 0.5
        // becomes 120.
        int aa = (int) (((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
        return (aa << 24) | (argb & 0xFFFFFF);
    }

    /* ------------------------------------------------------------------
       geometry
       ------------------------------------------------------------------ */

    private static float hash01(BlockPos p, int salt) {
        // A salt lets different uses get unrelated values from the same position. Keeping 16 bits
        // gives a result in [0, 1) in steps of 1/65536.
        int h = p.getX() * 0x165667B1 + p.getY() * 0x27D4EB2F + p.getZ() * 0x4BF19F61 + salt;
        h = (h ^ (h >>> 13)) * 0x85EBCA6B;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65536f;
    }

    /**
     * The remainder can be negative, so 360 is added back. Example: yaw -90 gives 270.
     */
    private static int wrap360(float yaw) { int d = Math.round(yaw) % 360; return d < 0 ? d + 360 : d; }

    private static String compass(float yaw) {
        String[] d = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // Yaw 0 faces +Z, which is south. floorMod keeps negative yaws in range: yaw -100 rounds
        // to -2 and maps to index 6, "E".
        return d[Math.floorMod(Math.round(yaw / 45f), 8)];
    }

    /**
     * Cuts to at most n characters with no ellipsis; shorter strings are returned as they are.
     */
    private static String trim(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    /**
     * Emits the four corners in order around the rectangle, as a single quad in the current batch.
     */
    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float z, float r, float g, float bl, float a) {
        b.addVertex(m, x0, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y0, z).setColor(r, g, bl, a);
        b.addVertex(m, x1, y1, z).setColor(r, g, bl, a);
        b.addVertex(m, x0, y1, z).setColor(r, g, bl, a);
    }

    private static void line(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1, float th, float z, float r, float g, float bl, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Zero-length segments emit nothing, which also avoids a division by zero below.
        if (len < 1e-5f) return;
        // Offsets both ends by half the thickness along the segment's normal. Example: a
        // horizontal segment (dx 1, dy 0) is widened by th / 2 above and below.
        float nx = -dy / len * th / 2, ny = dx / len * th / 2;
        b.addVertex(m, x0 + nx, y0 + ny, z).setColor(r, g, bl, a);
        b.addVertex(m, x1 + nx, y1 + ny, z).setColor(r, g, bl, a);
        b.addVertex(m, x1 - nx, y1 - ny, z).setColor(r, g, bl, a);
        b.addVertex(m, x0 - nx, y0 - ny, z).setColor(r, g, bl, a);
    }
}
