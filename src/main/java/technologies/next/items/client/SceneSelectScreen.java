/*
 * Lets the player pick a rectangular world area for the projector block from a top-down terrain
 * map. The map is a texture that rebuild refreshes on a throttle whenever panning, zooming,
 * resizing or a finished selection marks it dirty, and otherwise about every two seconds. The view
 * is a world-space centre plus blocks per texel, and the toWorld/toScreen helpers convert between
 * the two, so mouse input, the selection box, the chunk grid and the sign labels all share one
 * mapping. Left drag sets the inclusive corner pair, right drag pans, and the wheel zooms about
 * the cursor. HEIGHT hands the rectangle on to the height screen, while 1:1 MODE sends an empty
 * selection and closes.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;

import technologies.next.items.HoloOpts;
import technologies.next.items.HoloSceneBlockEntity;
import technologies.next.items.SceneNet;
import technologies.next.items.SceneSelection;

/**
 * 立体地図の範囲選択画面。真上から見た地形を描き、
 * 標識の1行目を現地座標のまま重ねる。
 */
public class SceneSelectScreen extends Screen {

    /**
     * Width of the right-hand info panel in GUI pixels; mapW subtracts it plus margins, and init
     * and render place the buttons and text from the same value.
     */
    static final int PANEL = 180;
    static final int TEXEL = 2;          // 画面ピクセル/テクセル
    /**
     * render waits at least this many ms after the last build before rebuilding, so a pan that
     * marks the map dirty on every drag event rebuilds at most about three times a second.
     */
    static final long REBUILD_MS = 350; // 入力が落ち着いてから再構築

    final HoloSceneBlockEntity be;
    final BlockPos pos;

    /** ビュー中心のワールド座標。 */
    double viewX, viewZ;
    /**
     * Zoom level, kept between 0.25 and 16 by mouseScrolled; with TEXEL 2 a value of 1 gives half
     * a block per screen pixel.
     */
    float bpt = 1.0F; // テクセルあたりのブロック数

    // 選択（LMB）
    boolean hasSel;
    /**
     * Selection corners in block coordinates, both inclusive and kept in drag order, so either one
     * may be the larger; readers take min and max before using them.
     */
    int sx0, sz0, sx1, sz1;

    private int dragMode; // 0 none, 1 select, 2 pan
    private double dragX, dragZ;

    /**
     * Texture of tw by th texels, recreated by rebuild when the map size changes and freed in
     * removed; texId is its registered handle.
     */
    private DynamicTexture tex;
    private ResourceLocation texId;
    private int tw, th;
    /**
     * Time of the last rebuild from Util.getMillis, compared in render for the throttle.
     */
    private long built;
    private boolean dirty = true;
    private final List<Object[]> signs = new ArrayList<>(); // [BlockPos, 銘文文字列]
    /**
     * Per-chunk counts for the selection, indexed by TerrainSource.Prov ordinal, filled by
     * countSelection and read by the info panel.
     */
    private final int[] provCount = new int[5];

    /**
     * Starts centred on the block entity's saved selection when it has one, else on the centre of
     * the projector block itself.
     */
    public SceneSelectScreen(HoloSceneBlockEntity be) {
        super(Component.literal("SCENE PROJECTOR — AREA"));
        this.be = be;
        this.pos = be.getBlockPos();
        SceneSelection s = be.scene();
        if (s != null) {
            hasSel = true;
            sx0 = s.x0(); sz0 = s.z0(); sx1 = s.x1(); sz1 = s.z1();
            viewX = (sx0 + sx1) * 0.5;
            viewZ = (sz0 + sz1) * 0.5;
        } else {
            viewX = pos.getX() + 0.5;
            viewZ = pos.getZ() + 0.5;
        }
    }

    int mapL() { return 8; }
    int mapT() { return 24; }
    /**
     * Map size follows the screen minus the panel and margins but never drops below 64 pixels, so
     * the texture stays at least 32 texels each way.
     */
    int mapW() { return Math.max(64, width - PANEL - 24); }
    int mapH() { return Math.max(64, height - 56); }

    @Override
    protected void init() {
        // The buttons sit side by side at the bottom of the info panel column.
        int x = width - PANEL - 8;
        int y = height - 28;
        addRenderableWidget(Button.builder(Component.literal("HEIGHT ▶"), b -> next())
                .bounds(x, y, 84, 20).build());
        addRenderableWidget(Button.builder(Component.literal("1:1 MODE"), b -> clear())
                .bounds(x + 88, y, 84, 20).build());
        // init runs again on resize, so marking dirty lets the next render rebuild the texture at
        // the new size.
        dirty = true;
    }

    private void next() {
        // Needs a selection and a loaded level. Heights and scale index come from the saved scene
        // when one exists, otherwise from the level's full build range and index 2; the new
        // SceneSelection goes to SceneHeightScreen with this screen as parent, and nothing is sent
        // from here.
        if (!hasSel || minecraft == null || minecraft.level == null) return;
        SceneSelection old = be.scene();
        int lo = old != null ? old.ymin() : minecraft.level.getMinBuildHeight();
        int hi = old != null ? old.ymax() : minecraft.level.getMaxBuildHeight() - 1;
        SceneSelection s = new SceneSelection(ClientAtlas.mark(),
                minecraft.level.dimension().location(), sx0, sz0, sx1, sz1,
                lo, hi, old != null ? old.scaleIdx() : 2);
        minecraft.setScreen(new SceneHeightScreen(this, be, s, old != null));
    }

    private void clear() {
        // The empty selection is sent only when the server accepts the channel, but the screen
        // closes either way.
        if (ClientPlayNetworking.canSend(SceneNet.Set.ID)) {
            ClientPlayNetworking.send(new SceneNet.Set(pos, null));
        }
        onClose();
    }

    @Override
    public void removed() {
        // Unregisters this screen from ClientAtlas and frees the texture; tex is nulled so a later
        // rebuild registers a fresh one.
        ClientAtlas.drop(this);
        if (tex != null) {
            tex.close();
            if (minecraft != null && texId != null) {
                minecraft.getTextureManager().release(texId);
            }
            tex = null;
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // ─── 座標変換 ───
    double toWorldX(double sx) { return viewX + (sx - (mapL() + mapW() / 2.0)) / TEXEL * bpt; }
    double toWorldZ(double sy) { return viewZ + (sy - (mapT() + mapH() / 2.0)) / TEXEL * bpt; }
    /**
     * Inverse of toWorldX, rounded to the nearest pixel.
     */
    int toScreenX(double wx) { return (int) Math.round(mapL() + mapW() / 2.0 + (wx - viewX) / bpt * TEXEL); }
    int toScreenY(double wz) { return (int) Math.round(mapT() + mapH() / 2.0 + (wz - viewZ) / bpt * TEXEL); }

    /**
     * Half-open on the right and bottom edges.
     */
    boolean inMap(double mx, double my) {
        return mx >= mapL() && my >= mapT() && mx < mapL() + mapW() && my < mapT() + mapH();
    }

    // ─── テクスチャ構築 ───
    private void rebuild() {
        Minecraft mc = minecraft;
        Level w = mc == null ? null : mc.level;
        if (w == null) return;
        // Texel resolution is half the pixel size, rounded down.
        int nw = mapW() / TEXEL, nh = mapH() / TEXEL;   // テクセル解像度
        // The texture is recreated only when the resolution changes; the old one is closed and
        // released first.
        if (tex == null || nw != tw || nh != th) {
            if (tex != null) { tex.close(); mc.getTextureManager().release(texId); }
            tw = nw; th = nh;
            tex = new DynamicTexture(tw, th, true);
            texId = mc.getTextureManager().register("vectoritems_scene_area", tex);
        }
        NativeImage img = tex.getPixels();
        // Returning here leaves dirty set and built unchanged, so render tries again on a later
        // frame.
        if (img == null) return;

        // Tint colour taken from HoloOpts by the block entity's mono index; it replaces most of
        // each terrain colour below.
        int ice = HoloOpts.M_RGB[be.mono()];
        TerrainSource.Cursor cur = new TerrainSource.Cursor(w);
        TerrainSource.Col col = new TerrainSource.Col();
        // World position of texel 0,0, chosen so the texel grid is centred on viewX and viewZ;
        // each texel samples the block at floor(x0 + ix*bpt).
        double x0 = viewX - tw / 2.0 * bpt;
        double z0 = viewZ - th / 2.0 * bpt;
        // Heights of the previous row, with last holding the previous texel in this row; both feed
        // the slope shading below.
        int[] prevY = new int[tw];
        for (int iz = 0; iz < th; iz++) {
            int last = Integer.MIN_VALUE;
            for (int ix = 0; ix < tw; ix++) {
                int wx = (int) Math.floor(x0 + ix * bpt);
                int wz = (int) Math.floor(z0 + iz * bpt);
                TerrainSource.Prov p = TerrainSource.sample(cur, wx, wz, col, false);
                int argb;
                if (p == TerrainSource.Prov.UNKNOWN) {
                    // Here one diagonal in four of these texels gets the lighter shade.
                    argb = ((ix + iz) & 3) == 0 ? 0xFF1A2834 : 0xFF0C141C; // 市松＝未取得
                } else if (p == TerrainSource.Prov.UNGENERATED || col.y == Integer.MIN_VALUE) {
                    argb = 0xFF06090C;
                } else {
                    // The low byte of col.k picks a MapColor, and lum weights its channels with
                    // the Rec. 601 luminance factors.
                    int rgb = MapColor.byId(col.k & 0xFF).col;
                    float r = ((rgb >>> 16) & 0xFF) / 255f;
                    float g = ((rgb >>> 8) & 0xFF) / 255f;
                    float b = (rgb & 0xFF) / 255f;
                    float lum = 0.299f * r + 0.587f * g + 0.114f * b;
                    float k = 1f;
                    int up = iz > 0 ? prevY[ix] : Integer.MIN_VALUE;
                    // Shading needs both the left and the upper neighbour. A column higher than
                    // the taller of the two is brightened by 1.18, a lower one is darkened by 0.78
                    // and an equal one is unchanged, so the first row and first column stay
                    // unshaded.
                    if (last != Integer.MIN_VALUE && up != Integer.MIN_VALUE) {
                        int dh = col.y - Math.max(last, up);
                        k = dh > 0 ? 1.18f : dh < 0 ? 0.78f : 1f;
                    }
                    // 地形色は弱く、明度と標高の陰影を主にする
                    float ir = ((ice >>> 16) & 0xFF) / 255f;
                    float ig = ((ice >>> 8) & 0xFF) / 255f;
                    float ib = (ice & 0xFF) / 255f;
                    // Example with a white tint and mid-grey 0.5: 0.125 + 0.5 × 0.75 gives 0.5,
                    // then × 1.18 × 0.85 on a rise gives about 0.50, which is 127 after
                    // clampColor.
                    float rr = r * 0.25f + lum * ir * 0.75f;   // 元の色は色合い程度に、明度は単色へ
                    float gg = g * 0.25f + lum * ig * 0.75f;
                    float bb = b * 0.25f + lum * ib * 0.75f;
                    rr = rr * k * 0.85f; gg = gg * k * 0.85f; bb = bb * k * 0.85f + 0.03f;
                    if (p == TerrainSource.Prov.CACHED || p == TerrainSource.Prov.SAMPLED) {
                        rr *= 0.8f; gg *= 0.8f; bb *= 0.85f; // 既知＝少し淡く
                    }
                    argb = 0xFF000000 | clampColor(rr) << 16 | clampColor(gg) << 8 | clampColor(bb);
                }
                // Heights are recorded for every texel, unknown ones included, so the next texel
                // and the next row compare against whatever col.y holds at this point.
                last = col.y; prevY[ix] = col.y;
                // setPixelRGBA takes ABGR, so red and blue swap places: 0xFF112233 becomes
                // 0xFF332211.
                int abgr = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
                img.setPixelRGBA(ix, iz, abgr);
            }
        }
        // Sends the updated pixels to the GPU.
        tex.upload();

        // 標識の1行目（現地座標のまま）。表示範囲のチャンクから最大40件
        signs.clear();
        // Chunk range covering the view, found by shifting the floored block coordinates right by
        // 4.
        int cx0 = (int) Math.floor(x0) >> 4, cz0 = (int) Math.floor(z0) >> 4;
        int cx1 = (int) Math.floor(x0 + tw * bpt) >> 4, cz1 = (int) Math.floor(z0 + th * bpt) >> 4;
        // The 40 limit is checked only before each chunk, so every sign in the chunk being scanned
        // is added.
        for (int cz = cz0; cz <= cz1 && signs.size() < 40; cz++) {
            for (int cx = cx0; cx <= cx1 && signs.size() < 40; cx++) {
                // Only chunks the client has loaded are scanned.
                if (!w.hasChunk(cx, cz)) continue;
                LevelChunk c = w.getChunk(cx, cz);
                for (BlockEntity e : c.getBlockEntities().values()) {
                    if (e instanceof SignBlockEntity s) {
                        String t = s.getFrontText().getMessage(0, false).getString();
                        // Blank first lines are skipped; the others are trimmed and uppercased
                        // with Locale.ROOT, so the result does not depend on the system language.
                        if (!t.isBlank()) signs.add(new Object[]{e.getBlockPos(), t.strip().toUpperCase(Locale.ROOT)});
                    }
                }
            }
        }

        // 表示範囲を ClientAtlas に要求
        ClientAtlas.want(this, w, (int) viewX, (int) viewZ, (int) Math.ceil(Math.max(tw, th) * bpt / 2.0), true);

        // 選択範囲のチャンク内訳
        countSelection(w);
        // Setting built here restarts both the 350 ms and the 2000 ms timers checked in render.
        built = Util.getMillis();
        dirty = false;
    }

    /**
     * Counts each chunk the selection touches by the provenance TerrainSource reports for it; the
     * array is cleared first, so no selection shows zeros.
     */
    private void countSelection(Level w) {
        Arrays.fill(provCount, 0);
        if (!hasSel) return;
        TerrainSource.Cursor cur = new TerrainSource.Cursor(w);
        // Chunk bounds come from the min and max corners, so drag direction does not matter.
        int cx0 = Math.min(sx0, sx1) >> 4, cx1 = Math.max(sx0, sx1) >> 4;
        int cz0 = Math.min(sz0, sz1) >> 4, cz1 = Math.max(sz0, sz1) >> 4;
        for (int cz = cz0; cz <= cz1; cz++) {
            for (int cx = cx0; cx <= cx1; cx++) {
                provCount[cur.chunk(cx, cz).ordinal()]++;
            }
        }
    }

    /**
     * Scales 0..1 to 0..255 by truncation and clamps anything out of range, so 1.2 gives 255 and
     * negatives give 0.
     */
    private static int clampColor(float v) {
        return Math.max(0, Math.min(255, (int) (v * 255)));
    }

    // ─── 描画 ───
    @Override
    public void render(GuiGraphics ctx, int mx, int my, float delta) {
        super.render(ctx, mx, my, delta);
        // Rebuild when dirty or older than two seconds, but never within REBUILD_MS of the last
        // build.
        if ((dirty || Util.getMillis() - built > 2000) && Util.getMillis() - built > REBUILD_MS) {
            rebuild();
        }

        int l = mapL(), t = mapT();
        // Border one pixel wider than the map on each side.
        ctx.fill(l - 1, t - 1, l + mapW() + 1, t + mapH() + 1, 0xFF0A1240);
        if (texId != null) {
            // テクスチャを TEXEL 倍に拡大して描く
            ctx.blit(texId, l, t, 0.0F, 0.0F, tw * TEXEL, th * TEXEL, tw * TEXEL, th * TEXEL);
        }
        // Everything up to disableScissor is clipped to the map area, so markers and labels
        // outside the view are cut off.
        ctx.enableScissor(l, t, l + mapW(), t + mapH());

        // 本体ブロックの位置
        int px = toScreenX(pos.getX() + 0.5), py = toScreenY(pos.getZ() + 0.5);
        // Marks the projector block with a 5-pixel square.
        ctx.fill(px - 2, py - 2, px + 3, py + 3, 0xFFEAF6FF);

        // 選択矩形と周囲のチャンク格子
        if (hasSel) {
            // The far edges add 1 because the corners are inclusive blocks: corners 5 and 20 span
            // world x 5 to 21.
            int a0 = Math.min(sx0, sx1), a1 = Math.max(sx0, sx1) + 1;
            int b0 = Math.min(sz0, sz1), b1 = Math.max(sz0, sz1) + 1;
            // Subtraction binds before the shift here. The grid runs from one chunk before the
            // first selected chunk to two chunk boundaries past a1's chunk; for a0 5 and a1 21,
            // gx0 is (0-1)<<4 = -16 and gx1 is (1+2)<<4 = 48.
            int gx0 = (a0 >> 4) - 1 << 4, gx1 = (a1 >> 4) + 2 << 4;
            int gz0 = (b0 >> 4) - 1 << 4, gz1 = (b1 >> 4) + 2 << 4;
            for (int gx = gx0; gx <= gx1; gx += 16) {
                ctx.fill(toScreenX(gx), toScreenY(gz0), toScreenX(gx) + 1, toScreenY(gz1), 0x3A7FE6FF);
            }
            for (int gz = gz0; gz <= gz1; gz += 16) {
                ctx.fill(toScreenX(gx0), toScreenY(gz), toScreenX(gx1), toScreenY(gz) + 1, 0x3A7FE6FF);
            }
            int x0 = toScreenX(a0), x1 = toScreenX(a1), y0 = toScreenY(b0), y1 = toScreenY(b1);
            // Translucent fill, then an opaque outline of the selection.
            ctx.fill(x0, y0, x1, y1, 0x227FE6FF);
            ctx.renderOutline(x0, y0, x1 - x0, y1 - y0, 0xFF7FE6FF);
        }

        // 標識の文字ラベル
        for (Object[] s : signs) {
            // Entries are cast back from the Object pair built in rebuild.
            BlockPos p = (BlockPos) s[0];
            int x = toScreenX(p.getX() + 0.5), y = toScreenY(p.getZ() + 0.5);
            ctx.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFF4848);
            ctx.drawString(font, (String) s[1], x + 4, y - 4, 0xFFFF4848, false);
        }
        ctx.disableScissor();

        // 右側の情報パネル
        int rx = width - PANEL - 8, ry = 24;
        ctx.drawString(font, "SCENE PROJECTOR  ·  AREA", 8, 8, 0xFFEAF6FF, false);
        // The scale shown is blocks per screen pixel, bpt divided by TEXEL.
        ctx.drawString(font, String.format("CENTER %d %d   1px=%.2fm", (int) viewX, (int) viewZ, bpt / TEXEL),
                rx, ry, 0xFF7FE6FF, false);
        ry += 14;
        if (hasSel) {
            // Width and depth count inclusive blocks, and chunks multiplies the two chunk spans;
            // for example, x from 10 to 40 is (2 - 0 + 1) = 3 chunks wide.
            int w = Math.abs(sx1 - sx0) + 1, d = Math.abs(sz1 - sz0) + 1;
            int chunks = ((Math.max(sx0, sx1) >> 4) - (Math.min(sx0, sx1) >> 4) + 1)
                    * ((Math.max(sz0, sz1) >> 4) - (Math.min(sz0, sz1) >> 4) + 1);
            ctx.drawString(font, w + " × " + d + " m", rx, ry, 0xFF7FE6FF, false); ry += 12;
            ctx.drawString(font, "CHUNKS " + chunks, rx, ry, 0xFFEAF6FF, false); ry += 12;
            // The CACHED figure is the sum of the CACHED and SAMPLED counts.
            ctx.drawString(font, "LIVE " + provCount[TerrainSource.Prov.LIVE.ordinal()]
                    + "  CACHED " + (provCount[TerrainSource.Prov.CACHED.ordinal()] + provCount[TerrainSource.Prov.SAMPLED.ordinal()]),
                    rx, ry, 0xFFEAF6FF, false); ry += 12;
            ctx.drawString(font, "UNSCANNED " + provCount[TerrainSource.Prov.UNKNOWN.ordinal()]
                    + "  UNGEN " + provCount[TerrainSource.Prov.UNGENERATED.ordinal()],
                    rx, ry, 0xFFEAF6FF, false); ry += 12;
            // The estimate is width × depth × 192 × 2 bytes, computed in long; a 64 × 64 area
            // gives 1,572,864 bytes, shown as 1.5 MB.
            long raw = (long) w * d * 192L * 2L;
            ctx.drawString(font, String.format("RAW ≤ %.1f MB (before deflate)", raw / 1048576.0), rx, ry, 0xFF8FA6B4, false); ry += 12;
        } else {
            // The 64 m limit matches the ±63 clamp in mouseDragged.
            ctx.drawString(font, "DRAG TO SELECT (≤64 m)", rx, ry, 0xFFEAF6FF, false);
            ry += 12;
        }
        ry += 6;
        ctx.drawString(font, "LMB drag  select   SHIFT  square", rx, ry, 0xFF8FA6B4, false);
        ctx.drawString(font, "RMB drag  pan      WHEEL  zoom", rx, ry + 10, 0xFF8FA6B4, false);

        // カーソル位置のワールド座標
        if (inMap(mx, my)) {
            // Cursor coordinates are floored, so negative positions name the block the cursor is
            // over.
            ctx.drawString(font, String.format("%d  %d", (int) Math.floor(toWorldX(mx)), (int) Math.floor(toWorldZ(my))),
                    l + 4, t + mapH() - 12, 0xFFEAF6FF, false);
        }
    }

    @Override
    public void renderBackground(GuiGraphics ctx, int mx, int my, float delta) {
        // A translucent fill replaces the default background.
        ctx.fill(0, 0, width, height, 0xE0050A0E);
    }

    // ─── 入力 ───
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A left press in the map starts a one-block selection at the cursor and a right press
        // records the start of a pan; presses outside the map go to the buttons.
        if (inMap(mx, my)) {
            if (button == 0) {
                dragMode = 1; hasSel = true;
                sx0 = sx1 = (int) Math.floor(toWorldX(mx));
                sz0 = sz1 = (int) Math.floor(toWorldZ(my));
                dirty = true; // 選択範囲の集計を更新
                return true;
            } else if (button == 1) {
                dragMode = 2; dragX = mx; dragZ = my;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragMode == 1) {
            int x = (int) Math.floor(toWorldX(mx));
            int z = (int) Math.floor(toWorldZ(my));
            // Corner offsets are clamped to ±63, so each side spans at most 64 blocks including
            // the start block.
            int lim = 63;
            int ddx = Math.max(-lim, Math.min(lim, x - sx0));
            int ddz = Math.max(-lim, Math.min(lim, z - sz0));
            // Shift makes a square from the larger offset while keeping each sign; a zero offset
            // becomes positive.
            if (hasShiftDown()) {
                int m = Math.max(Math.abs(ddx), Math.abs(ddz));
                ddx = ddx < 0 ? -m : m;
                ddz = ddz < 0 ? -m : m;
            }
            // Only the second corner moves, and the anchor stays where the press happened. The map
            // is not marked dirty here, so the chunk counts refresh on release.
            sx1 = sx0 + ddx;
            sz1 = sz0 + ddz;
            return true;
        } else if (dragMode == 2) {
            // Panning moves the view opposite to the mouse, converting pixels to blocks through
            // TEXEL and bpt.
            viewX -= (mx - dragX) / TEXEL * bpt;
            viewZ -= (my - dragZ) / TEXEL * bpt;
            dragX = mx; dragZ = my;
            dirty = true; // 新しいビューで再構築
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Ending a selection drag triggers a rebuild, so countSelection sees the final rectangle;
        // every release ends any drag mode.
        if (dragMode == 1) dirty = true;
        dragMode = 0;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        if (inMap(mx, my) && v != 0) {
            double wx = toWorldX(mx), wz = toWorldZ(my);
            // Scrolling up multiplies bpt by 0.7 to zoom in and scrolling down divides by 0.7,
            // clamped to 0.25..16; from 1, one notch in gives 0.7.
            bpt = (float) Math.max(0.25, Math.min(16.0, bpt * (v > 0 ? 0.7 : 1 / 0.7)));
            // The world point under the cursor is saved before the zoom, and the centre is solved
            // so that point stays under the cursor afterwards.
            viewX = wx - (mx - (mapL() + mapW() / 2.0)) / TEXEL * bpt;
            viewZ = wz - (my - (mapT() + mapH() / 2.0)) / TEXEL * bpt;
            dirty = true;
            return true;
        }
        return super.mouseScrolled(mx, my, h, v);
    }
}
