package technologies.next.items.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import technologies.next.items.AtlasPlan;
import technologies.next.items.HoloMapNet;
import technologies.next.items.HoloMapProjectorBlockEntity;
import technologies.next.items.HoloOpts;

/**
 * The top-down holographic map for a projector. Terrain is drawn from baked 512 m tiles that pan and zoom with the
 * view; range rings, a grid, the machine's bounds and the machine, target and player markers are drawn over it.
 *
 * <p>Clicking picks a target (clamped to the machine's maximum offset), the scale and option buttons change the
 * view settings, and every change is sent to the server as a {@link HoloMapNet.ViewPayload} when it can be sent.
 */
public class HoloMapScreen extends Screen {
    /**
     * 512 blocks is exactly 32 chunks of 16. The chunk arithmetic in pump() and bake() (rx * 32,
     * the 32×32 loop) relies on this.
     */
    private static final int TILE_M = 512;                  // bake tile edge, metres
    /**
     * Marks a column with no surface. Real heights are clamped to ±30000 before being stored as
     * shorts, so a real height can never equal this value.
     */
    private static final short NONE_Y = Short.MIN_VALUE;
    private static final float[] ZOOMS = {0.25f, 0.5f, 1f, 2f, 4f};
    private static final int BAND = 8;                      // relief posterise band, blocks
    private static final long LIVE_REBAKE_MS = 2000L;       // live rebake the tiles you're WATCHING this often
    private static final long SETTLE_MS = 300L;             // frame must be still this long before an atlas re-ask

    private static final int GROUND = 0xE6070C11;           // background fill behind the terrain tiles

    private final HoloMapProjectorBlockEntity be;
    private final BlockPos machine;
    private final int[] scales;
    private final int maxOff;
    private int scaleIdx;
    private int opts;
    private int tgtX, tgtZ;
    private boolean clamped, linkDown;

    private double viewX, viewZ;
    private float px = 1f;
    private boolean dragging; private double dragX, dragY; private boolean dragMoved;

    private final int step;                                 // bake step in blocks per pixel, from the machine's full span
    private final Map<Long, Tile> tiles = new HashMap<>();

    // Chunk-provenance requests, all on the client thread. The VIEW window follows the frame once it has settled
    // after panning; it drives the atlas prefetch and the provenance counts in the readout.
    private final Object wantView = new Object();          // ClientAtlas.want slot — settled view (prefetch + readout)
    private final Object wantTarget = new Object();        // ClientAtlas.want slot — target window
    private long movedAt;
    private double seenX = Double.NaN, seenZ;
    private float seenPx;
    private int askX, askZ, askR = -1;
    private int[] winProv = new int[5];                    // settled view window — indexed by TerrainSource.Prov
    private int winTotal;
    private long winCountedAt;
    private int optRow, optX, optBaseY, optLimit;

    public HoloMapScreen(HoloMapProjectorBlockEntity be) {
        super(Component.translatable("screen.vectoritems.holo_map"));
        this.be = be; this.machine = be.getBlockPos();
        this.scales = be.scales(); this.opts = be.opts(); this.maxOff = be.maxOffset();
        this.scaleIdx = be.scaleIndex();
        this.tgtX = machine.getX() + be.offX(); this.tgtZ = machine.getZ() + be.offZ();
        this.viewX = tgtX; this.viewZ = tgtZ;
        // The step is the smallest power of two, capped at 16, that keeps the full frame within
        // 640 samples. For example, maxOff 1000 and a largest scale of 256 give a span of 2512;
        // 2512/2 = 1256 is still over 640, and 2512/4 = 628 is not, so step is 4 and each tile
        // bakes 512/4 = 128 pixels across. Every step from 1 to 16 divides TILE_M exactly.
        int span = 2 * (maxOff + scales[scales.length - 1]);
        int st = 1;
        while (span / st > 640 && st < 16) st <<= 1;        // keep the full span within 640 samples, step up to 16
        this.step = st;
    }

    @Override
    protected void init() {
        int y = height - 26;
        int x = 8;
        for (int i = 0; i < scales.length; i++) {
            final int pick = i;
            // The selected scale is marked in its label. Picking a scale only rebuilds the
            // buttons; it is not sent until a commit.
            addRenderableWidget(Button.builder(Component.literal((i == scaleIdx ? "▶ " : "  ") + "R" + scales[i] + "M"), b -> {
                scaleIdx = pick; rebuild();
            }).bounds(x, y, 64, 20).build());
            x += 68;
        }
        int ox2 = 8;
        // Toggles show their state in the label.
        optRow = 0; optX = 8; optBaseY = y - 24; optLimit = width - 8;
        ox2 = optBtn(ox2, y - 24, HoloOpts.on(opts, HoloOpts.POWER) ? "◉ ON" : "○ OFF",
                () -> opts = HoloOpts.toggle(opts, HoloOpts.POWER), 56);
        ox2 = optBtn(ox2, y - 24, HoloOpts.on(opts, HoloOpts.SQUARE) ? "□ SQUARE" : "◯ ROUND",
                () -> opts = HoloOpts.toggle(opts, HoloOpts.SQUARE), 76);
        // Quality cycles through 3 values, and cut wraps at CUT_MASK + 1.
        ox2 = optBtn(ox2, y - 24, "Q " + HoloOpts.Q_NAME[HoloOpts.quality(opts)],
                () -> opts = HoloOpts.withQuality(opts, (HoloOpts.quality(opts) + 1) % 3), 60);
        ox2 = optBtn(ox2, y - 24, "CUT " + HoloOpts.CUT_NAME[HoloOpts.cut(opts)],
                () -> opts = HoloOpts.withCut(opts, (HoloOpts.cut(opts) + 1) & HoloOpts.CUT_MASK), 76);
        ox2 = optBtn(ox2, y - 24, hideMark(HoloOpts.HIDE_WATER) + "WATER", () -> opts = HoloOpts.toggle(opts, HoloOpts.HIDE_WATER), 68);
        ox2 = optBtn(ox2, y - 24, hideMark(HoloOpts.HIDE_NATURE) + "NATURE", () -> opts = HoloOpts.toggle(opts, HoloOpts.HIDE_NATURE), 74);
        ox2 = optBtn(ox2, y - 24, hideMark(HoloOpts.HIDE_BUILT) + "BUILT", () -> opts = HoloOpts.toggle(opts, HoloOpts.HIDE_BUILT), 68);
        ox2 = optBtn(ox2, y - 24, hideMark(HoloOpts.HIDE_ENTS) + "ENTS", () -> opts = HoloOpts.toggle(opts, HoloOpts.HIDE_ENTS), 64);
        ox2 = optBtn(ox2, y - 24, showMark(HoloOpts.RULER) + "SCALE", () -> opts = HoloOpts.toggle(opts, HoloOpts.RULER), 68);
        ox2 = optBtn(ox2, y - 24, showMark(HoloOpts.LINK) + "LINK", () -> opts = HoloOpts.toggle(opts, HoloOpts.LINK), 64);
        // The mono picker only appears for tint 3.
        if (HoloOpts.tint(opts) == HoloOpts.T_MONO)
            ox2 = optBtn(ox2, y - 24, HoloOpts.M_NAME[HoloOpts.mono(opts)],
                    () -> opts = HoloOpts.withMono(opts, (HoloOpts.mono(opts) + 1) % 3), 66);
        // Each toggle commits and rebuilds, so switching tint to or from T_MONO adds or removes
        // the mono picker immediately.
        optBtn(ox2, y - 24, "TINT " + HoloOpts.T_NAME[HoloOpts.tint(opts)],
                () -> opts = HoloOpts.withTint(opts, (HoloOpts.tint(opts) + 1) % 4), 96);
        // commit buttons, right-anchored clear of the readouts
        int rx = width - 8 - 192 - 8;
        addRenderableWidget(Button.builder(Component.translatable("screen.vectoritems.holo_map.set"), b -> commit())
                .bounds(rx, y, 64, 20).build());
        // Home resets both the target and the view to the machine, then commits.
        addRenderableWidget(Button.builder(Component.translatable("screen.vectoritems.holo_map.home"), b -> {
            tgtX = machine.getX(); tgtZ = machine.getZ(); viewX = tgtX; viewZ = tgtZ; commit();
        }).bounds(rx + 68, y, 64, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.vectoritems.holo_map.close"), b -> onClose())
                .bounds(rx + 136, y, 64, 20).build());
    }

    private String hideMark(int bit) { return HoloOpts.on(opts, bit) ? "✕ " : "· "; }
    private String showMark(int bit) { return HoloOpts.on(opts, bit) ? "· " : "✕ "; }
    /** Adds an options-strip button, wrapping to a new row when it would cross the right gutter. */
    private int optBtn(int x, int y, String label, Runnable act, int w) {
        // When a button would cross optLimit it wraps to a new row. Rows stack upward from
        // optBaseY, 24 px apart.
        if (optX + w > optLimit) { optRow++; optX = 8; }
        int px = optX, py = optBaseY - optRow * 24;
        addRenderableWidget(Button.builder(Component.literal(label), b -> { act.run(); commit(); })
                .bounds(px, py, w, 20).build());
        return (optX = px + w + 4);
    }

    private void rebuild() { clearWidgets(); init(); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void removed() {
        // Registered tile textures are released here, and the two ClientAtlas request slots are
        // dropped below.
        if (minecraft != null) for (Tile t : tiles.values()) {
            if (t.id != null) minecraft.getTextureManager().release(t.id);
            t.id = null; t.tex = null;
        }
        tiles.clear();
        ClientAtlas.drop(wantView); ClientAtlas.drop(wantTarget);  // free the prefetch + planner requests
        super.removed();
    }

    // ---- tiles: bake + upload --------------------------------------------------

    /** Tile index bounds covering the machine's maximum frame. */
    private int[] tileBounds() {
        // The maximum frame is maxOff plus the largest scale on each side of the machine.
        int half = maxOff + scales[scales.length - 1];
        return new int[]{Math.floorDiv(machine.getX() - half, TILE_M), Math.floorDiv(machine.getZ() - half, TILE_M),
                Math.floorDiv(machine.getX() + half, TILE_M), Math.floorDiv(machine.getZ() + half, TILE_M)};
    }

    /** Keeps the tile set current: creates a tile when it comes into view, uploads finished bakes on the client
     *  thread, and starts bakes for tiles that are DUE (new atlas revision, or a tile near the player past the
     *  rebake throttle), at most two at a time, nearest to the view centre first. */
    private void pump() {
        if (minecraft == null || minecraft.level == null) return;
        ClientLevel w = minecraft.level;
        long now = System.currentTimeMillis();
        ask(w, now);
        String dim = ClientAtlas.dimId(w);
        int[] tb = tileBounds();
        // Tile range covered by the current frame.
        int vx0 = Math.floorDiv((int) Math.floor(wxAt(0)), TILE_M);
        int vx1 = Math.floorDiv((int) Math.ceil(wxAt(width)), TILE_M);
        int vz0 = Math.floorDiv((int) Math.floor(wzAt(0)), TILE_M);
        int vz1 = Math.floorDiv((int) Math.ceil(wzAt(height)), TILE_M);
        // Block coordinate >> 4 gives the chunk coordinate. Without a player, chunk (0, 0) is
        // used.
        int pcx = minecraft.player == null ? 0 : minecraft.player.getBlockX() >> 4;
        int pcz = minecraft.player == null ? 0 : minecraft.player.getBlockZ() >> 4;
        int vd = minecraft.options.getEffectiveRenderDistance();
        int busy = 0;
        List<Tile> due = new ArrayList<>();
        for (int rz = Math.max(tb[1], vz0); rz <= Math.min(tb[3], vz1); rz++)
            for (int rx = Math.max(tb[0], vx0); rx <= Math.min(tb[2], vx1); rx++) {
                long key = AtlasPlan.key(rx, rz);
                // Tiles stay in the map until removed().
                Tile t = tiles.computeIfAbsent(key, k -> new Tile(AtlasPlan.kx(k), AtlasPlan.kz(k)));
                upload(t);                              // finished bakes upload before the busy check
                if (t.baking) { busy++; continue; }
                int rev = ClientAtlas.rev(dim, rx, rz);
                // Tile rx covers chunks rx*32 to rx*32+31. A tile is "live" when that range
                // overlaps the square of chunks within render distance of the player, on both
                // axes.
                boolean live = rx * 32 <= pcx + vd && rx * 32 + 31 >= pcx - vd
                        && rz * 32 <= pcz + vd && rz * 32 + 31 >= pcz - vd;
                // A tile is due when the atlas revision differs from the one it was claimed at, or
                // when it is live and its last bake started at least LIVE_REBAKE_MS ago.
                if (rev != t.bakedRev || (live && now - t.bakedAt >= LIVE_REBAKE_MS)) due.add(t);
            }
        // At most two bakes run at once. busy counts tiles in the current frame that are still
        // baking, and the loop below stops when it reaches 2.
        if (due.isEmpty() || busy >= 2) return;
        // Centre-out: the tile under the viewport centre bakes first so the frame fills from the middle.
        final double cx = viewX, cz = viewZ;
        // Due tiles are sorted by squared distance from the tile centre to the view centre.
        due.sort((p, q) -> Double.compare(dist2(p, cx, cz), dist2(q, cx, cz)));
        // Theme colours and sea level are read here on the client thread and passed in, so the
        // bake thread uses fixed values.
        float[] ic = HoloTheme.iceF(), hot = HoloTheme.hotF();
        int ice = HoloTheme.themeIce(), sea = w.getSeaLevel(), st = step;
        for (int i = 0; i < due.size() && busy < 2; i++, busy++) {
            Tile t = due.get(i);
            // The bake is claimed before it runs. bakedRev records the revision the bake started
            // from, so a revision bump while it is baking makes the tile due again. bakedAt starts
            // the live throttle.
            t.baking = true; t.bakedRev = ClientAtlas.rev(dim, t.rx, t.rz); t.bakedAt = now;
            Async.pool().execute(() -> { try { bake(w, t, ic, hot, ice, sea, st); }
                catch (Throwable e) { /* lost tile: bakedRev pins the claim — it re-bakes when the revision changes */ }
                finally { t.baking = false; } });
        }
    }

    /** Squared block distance from the viewport centre to a tile's centre — the centre-out bake order. */
    private static double dist2(Tile t, double x, double z) {
        double dx = t.rx * TILE_M + TILE_M / 2.0 - x, dz = t.rz * TILE_M + TILE_M / 2.0 - z;
        return dx * dx + dz * dz;
    }

    /** Drives ClientAtlas demand: the VIEW window, re-aimed once the frame has been still for SETTLE_MS, and the
     *  TARGET window at the selected scale. Chunk counts for the view are recomputed every 500 ms. */
    private void ask(ClientLevel w, long now) {
        // seenX starts as NaN, and NaN never compares equal. The first call therefore always
        // records the current frame as moved.
        if (seenX != viewX || seenZ != viewZ || seenPx != px) { seenX = viewX; seenZ = viewZ; seenPx = px; movedAt = now; }
        // askR starts at -1, so the first call aims the view window at once instead of waiting
        // SETTLE_MS.
        if (askR < 0 || now - movedAt >= SETTLE_MS) {   // the frame has gone still: ask what the player now sees
            int half = maxOff + scales[scales.length - 1];
            // Radius covering the visible frame, rounded up.
            int r = (int) Math.ceil(Math.max(width, height) * 0.5 / px);
            // The radius covers half the larger screen side in blocks, clamped between 32 and the
            // maximum frame. For example, 854×480 at px 0.5 gives ceil(427 / 0.5) = 854.
            askR = Mth.clamp(r, 32, half);
            // The window centre is kept inside the machine's maximum frame, even when the view has
            // been panned beyond it.
            askX = Mth.clamp((int) Math.round(viewX), machine.getX() - half, machine.getX() + half);
            askZ = Mth.clamp((int) Math.round(viewZ), machine.getZ() - half, machine.getZ() + half);
        }
        ClientAtlas.want(wantView, w, askX, askZ, askR, true);
        ClientAtlas.want(wantTarget, w, tgtX, tgtZ, scales[scaleIdx], false);
        // Provenance is recounted at most every 500 ms, not every frame.
        if (now - winCountedAt >= 500L) { winCountedAt = now; countWindow(w); }
    }

    /** Counts chunk provenance over the settled VIEW window, in one pass through a shared Cursor. */
    private void countWindow(ClientLevel w) {
        // Windows are built with a radius of at least 1.
        AtlasPlan.Window win = new AtlasPlan.Window(askX, askZ, Math.max(1, askR), true);
        TerrainSource.Cursor cur = new TerrainSource.Cursor(w);
        int[] pv = new int[5];
        int total = 0;
        for (int cz = win.cz0(); cz <= win.cz1(); cz++)
            for (int cx = win.cx0(); cx <= win.cx1(); cx++) {
                // Counts are indexed by provenance ordinal into an array sized for five kinds.
                pv[cur.chunk(cx, cz).ordinal()]++;
                total++;
            }
        // A fresh array is swapped in whole, so the readouts never see a partly counted window.
        winProv = pv;
        winTotal = total;
    }

    /** Bakes one tile: samples height, kind and provenance on a lattice with a one-sample halo (through ONE shared
     *  {@link TerrainSource.Cursor}), shades it with {@link HoloGrade}, and counts the provenance of the tile's
     *  32×32 chunks. A CACHED sample dims slightly; UNKNOWN and UNGENERATED get their own sparse patterns. */
    private static void bake(ClientLevel w, Tile t, float[] ic, float[] hot, int ice, int sea, int step) {
        // The lattice has one extra sample on each side (m = n + 2) so that slopes at tile edges
        // can read neighbouring columns. With step 4, n is 128 and m is 130.
        int n = t.n, m = n + 2, x0 = t.rx * TILE_M, z0 = t.rz * TILE_M;
        TerrainSource.Cursor cur = new TerrainSource.Cursor(w);
        TerrainSource.Col col = new TerrainSource.Col();
        short[] h = new short[m * m];
        byte[] kind = new byte[m * m];
        byte[] pv = new byte[m * m];
        for (int iz = -1; iz <= n; iz++)
            for (int ix = -1; ix <= n; ix++) {
                // Halo indices -1..n shift by one to 0..m-1 in the flat arrays.
                int i = (iz + 1) * m + (ix + 1);
                TerrainSource.Prov p = TerrainSource.sample(cur, x0 + ix * step, z0 + iz * step, col, false);
                pv[i] = (byte) p.ordinal();
                // The clamp keeps real heights inside the short range and away from NONE_Y.
                h[i] = col.y == Integer.MIN_VALUE ? NONE_Y : (short) Mth.clamp(col.y, -30000, 30000);
                kind[i] = col.k;
            }
        // Relief normalises to the span sea-24..sea+104.
        int lo = sea - 24, spanY = 128;
        int[] out = new int[n * n];
        float[] rgba = new float[4];
        // These alphas, 0x50 and 0x38, are the same ones used by the "unscanned" and "ungenerated"
        // legend swatches.
        final int hatch = 0x50000000 | bgr(ice), dot = 0x38000000 | bgr(ice);
        final int unk = TerrainSource.Prov.UNKNOWN.ordinal(), ung = TerrainSource.Prov.UNGENERATED.ordinal(),
                cached = TerrainSource.Prov.CACHED.ordinal();
        for (int iz = 0; iz < n; iz++)
            for (int ix = 0; ix < n; ix++) {
                int i = (iz + 1) * m + (ix + 1), o = iz * n + ix, prov = pv[i];
                // Pixels default to 0, which is fully transparent. Ungenerated dots use tile-local
                // indices, but n = 512/step is always a multiple of 4, so the pattern continues
                // unbroken across tile edges.
                if (prov == unk) {
                    // Unscanned: a sparse diagonal hatch whose phase depends only on the world lattice position,
                    // so it stays still across tiles and frames.
                    int gx = x0 / step + ix, gz = z0 / step + iz;
                    // x0 is a multiple of 512 and step divides 512, so x0/step is exact. floorMod
                    // keeps the phase correct for negative coordinates.
                    out[o] = Math.floorMod(gx + gz, 6) == 0 ? hatch : 0;
                } else if (prov == ung) {
                    // Ungenerated: a faint dot every 4 samples.
                    out[o] = (ix & 3) == 0 && (iz & 3) == 0 ? dot : 0;
                } else if (h[i] != NONE_Y) {
                    float tt = Mth.clamp((float) (h[i] - lo) / spanY, 0f, 1f);
                    HoloGrade.grade(kind[i], 0.42f * tt, ic, hot, rgba);
                    byte kd = kind[i];
                    // Water uses a fixed light of about 1/√2 instead of a slope-based one.
                    boolean water = HoloGrade.isWater(kd);
                    // Land is lit from its slope along x and z; water gets a fixed light and no height band.
                    float lam = water
                            ? 0.70711f
                            : HoloGrade.lambert(slope(h, m, ix + 1, iz + 1, step, true),
                                                slope(h, m, ix + 1, iz + 1, step, false));
                    int band = water ? 0 : HoloGrade.band(h[i], BAND);
                    float sh = HoloGrade.relief(lam, HoloGrade.gloss(kd), band) / HoloGrade.UNIT;
                    // A cached sample dims by ~22%.
                    if (prov == cached) sh *= 0.78f;
                    // The 0.78 dimming matches the legend's "cached" swatch alpha, 0xC7 ≈ 0.78 ×
                    // 255.
                    int r = ch(rgba[0] * sh), g = ch(rgba[1] * sh), b = ch(rgba[2] * sh);
                    // Pixels are packed as ABGR, fully opaque, for NativeImage.
                    out[o] = 0xFF000000 | (b << 16) | (g << 8) | r;
                }
            }
        // Per-tile chunk provenance: a 512 m tile spans 32×32 chunks.
        int[] pc = new int[5];
        // This counts the tile's own 32×32 chunks, with no halo.
        for (int cz = 0; cz < 32; cz++) for (int cx = 0; cx < 32; cx++)
            pc[cur.chunk(t.rx * 32 + cx, t.rz * 32 + cz).ordinal()]++;
        // The volatile fresh flag is written last. A client-thread upload() that reads fresh ==
        // true therefore also sees the abgr and prov written before it.
        t.prov = pc; t.abgr = out; t.fresh = true;   // publish for the client thread to upload
    }

    /** Swaps 0xRRGGBB to 0xBBGGRR for NativeImage's ABGR layout (alpha left zero). */
    private static int bgr(int rgb) {
        // Example: 0x123456 becomes 0x563412.
        return ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /** Surface slope along x (axisX=true) or z, in height per block. Central when both neighbours have a surface,
     *  one-sided when only one does, 0 when neither does. */
    private static float slope(short[] h, int m, int ix, int iz, int step, boolean axisX) {
        // The ix and iz arguments are lattice indices that already include the halo offset, so ±1
        // neighbours always exist.
        int h0 = h[iz * m + ix];
        int hp = axisX ? h[iz * m + ix + 1] : h[(iz + 1) * m + ix];
        int hm = axisX ? h[iz * m + ix - 1] : h[(iz - 1) * m + ix];
        // The central difference spans 2·step blocks. For example, neighbours at 70 and 62 with
        // step 4 give 8/8 = 1.
        if (hp != NONE_Y && hm != NONE_Y) return (hp - hm) / (2f * step);
        if (hp != NONE_Y) return (float) (hp - h0) / step;
        if (hm != NONE_Y) return (float) (h0 - hm) / step;
        return 0f;
    }

    /**
     * Rounds to the nearest byte value. For example, 0.5 becomes 128.
     */
    private static int ch(float v) { return Mth.clamp((int) (v * 255f + 0.5f), 0, 255); }

    /** Copies a finished bake into the tile's texture on the client thread, creating and registering the texture
     *  on first use. */
    private void upload(Tile t) {
        if (!t.fresh || minecraft == null) return;
        // fresh is cleared before the copy, so each published bake is uploaded once.
        int[] pix = t.abgr; t.fresh = false;
        if (pix == null) return;
        if (t.tex == null) {
            t.tex = new DynamicTexture(t.n, t.n, true);
            // Indices are masked to 16 bits for the name, so -1 appears as 65535.
            t.id = minecraft.getTextureManager().register("vectoritems_holo_map_" + (t.rx & 0xFFFF) + "_" + (t.rz & 0xFFFF), t.tex);
        }
        NativeImage img = t.tex.getPixels();
        // With no pixel buffer the bake is dropped; fresh has already been cleared.
        if (img == null) return;
        for (int iz = 0; iz < t.n; iz++)
            for (int ix = 0; ix < t.n; ix++)
                img.setPixelRGBA(ix, iz, pix[iz * t.n + ix]);
        t.tex.upload();
    }

    private final class Tile {
        final int rx, rz, n;
        volatile int[] abgr;                            // baked pixels, published for one upload
        volatile boolean fresh, baking;
        int bakedRev = Integer.MIN_VALUE;               // the ClientAtlas.rev stamped when its bake was CLAIMED
        long bakedAt;
        DynamicTexture tex;                             // GL updates are client-thread only
        ResourceLocation id;
        /** Chunk provenance across this tile's 32×32 chunks; published WITH {@link #abgr}. */
        volatile int[] prov = new int[5];

        Tile(int rx, int rz) {
            // Tile is an inner class so that it can read the screen's step. All tiles on one
            // screen share the same n.
            this.rx = rx; this.rz = rz; this.n = TILE_M / step;
        }
    }

    // ---- view mapping -----------------------------------------------------------

    private int sx(double wx) { return (int) Math.round(width / 2.0 + (wx - viewX) * px); }
    /**
     * px is screen pixels per block. The view centre sits at the middle of the screen, and world z
     * maps to screen y.
     */
    private int sy(double wz) { return (int) Math.round(height / 2.0 + (wz - viewZ) * px); }
    private double wxAt(double sx) { return viewX + (sx - width / 2.0) / px; }
    private double wzAt(double sy) { return viewZ + (sy - height / 2.0) / px; }

    // ---- input ------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        if (super.mouseClicked(mx, my, b)) return true;
        // Any left press that no widget consumed starts a potential drag.
        if (b == 0) { dragging = true; dragMoved = false; dragX = mx; dragY = my; return true; }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int b, double dx, double dy) {
        if (b == 0 && dragging) {
            // A movement of more than 3 px (Manhattan distance) turns the press into a pan.
            // Smaller jitter still counts as a click.
            if (Math.abs(mx - dragX) + Math.abs(my - dragY) > 3) dragMoved = true;
            // Subtracting the mouse delta keeps the map under the cursor while dragging.
            if (dragMoved) { viewX -= dx / px; viewZ -= dy / px; }
            return true;
        }
        return super.mouseDragged(mx, my, b, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int b) {
        // A release without movement picks a target. Picking does not send anything until SET,
        // Enter or another commit.
        if (b == 0 && dragging) { dragging = false; if (!dragMoved) pick(mx, my); return true; }
        return super.mouseReleased(mx, my, b);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hx, double vy) {
        if (vy == 0) return false;
        double ax = wxAt(mx), az = wzAt(my);
        int i = 0;
        // px is only ever 1f or a value from ZOOMS, so the exact comparison finds its index.
        for (int k = 0; k < ZOOMS.length; k++) if (ZOOMS[k] == px) i = k;
        i = Mth.clamp(i + (vy > 0 ? 1 : -1), 0, ZOOMS.length - 1);
        px = ZOOMS[i];
        // Re-centres the view so the world point under the cursor stays under the cursor after
        // zooming.
        viewX = ax - (mx - width / 2.0) / px;
        viewZ = az - (my - height / 2.0) / px;
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mod) {
        // GLFW key codes for Enter and keypad Enter.
        if (key == 257 || key == 335) { commit(); return true; }
        return super.keyPressed(key, scan, mod);
    }

    private void pick(double mx, double my) {
        int wantX = (int) Math.round(wxAt(mx));
        int wantZ = (int) Math.round(wzAt(my));
        int ox = Mth.clamp(wantX - machine.getX(), -maxOff, maxOff);
        int oz = Mth.clamp(wantZ - machine.getZ(), -maxOff, maxOff);
        tgtX = machine.getX() + ox; tgtZ = machine.getZ() + oz;
        // clamped drives the hot status colour and the "clamped" status message.
        clamped = tgtX != wantX || tgtZ != wantZ;
    }

    private void commit() {
        // Offsets are clamped again here, so a target set any other way is still kept within
        // maxOff before sending.
        int ox = Mth.clamp(tgtX - machine.getX(), -maxOff, maxOff);
        int oz = Mth.clamp(tgtZ - machine.getZ(), -maxOff, maxOff);
        tgtX = machine.getX() + ox; tgtZ = machine.getZ() + oz;
        HoloMapNet.ViewPayload payload = new HoloMapNet.ViewPayload(machine, scaleIdx, ox, oz, opts);
        // When the payload channel is unavailable, nothing is sent and the status line shows the
        // no-link message.
        linkDown = !ClientPlayNetworking.canSend(HoloMapNet.ViewPayload.ID);
        if (!linkDown) ClientPlayNetworking.send(payload);
        rebuild();   // refresh the buttons to show the new settings
    }

    // ---- rendering --------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics ctx, int mx, int my, float partial) {
        ctx.fill(0, 0, width, height, GROUND);
        // Baking and upload are driven from the render path once per frame, before the tiles are
        // drawn.
        pump();                                          // schedules bakes and uploads finished tiles
        drawField(ctx);
        drawGrid(ctx);
        drawBounds(ctx);
        drawRings(ctx);
        drawMarkers(ctx);
    }

    @Override
    public void render(GuiGraphics ctx, int mx, int my, float partial) {
        super.render(ctx, mx, my, partial);   // background, then buttons on top
        drawReadouts(ctx, mx, my);
    }

    private void drawField(GuiGraphics ctx) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (Tile t : tiles.values()) {
            if (t.id == null) continue;
            int x0 = sx(t.rx * TILE_M), y0 = sy(t.rz * TILE_M);
            int x1 = sx((t.rx + 1) * TILE_M), y1 = sy((t.rz + 1) * TILE_M);
            // Tiles entirely off screen are skipped.
            if (x1 < 0 || y1 < 0 || x0 > width || y0 > height) continue;
            // Stretches the n×n texture over the tile's on-screen size at the current zoom.
            ctx.blit(t.id, x0, y0, x1 - x0, y1 - y0, 0, 0, t.n, t.n, t.n, t.n);
        }
        RenderSystem.disableBlend();
    }

    private void drawGrid(GuiGraphics ctx) {
        int ice = HoloTheme.themeIce();
        lines(ctx, 16, argb(26, ice));
        lines(ctx, 64, argb(51, ice));
    }

    private void lines(GuiGraphics ctx, int spacing, int color) {
        // Lines closer than 6 px are skipped. At px 0.25 the 16-block grid (4 px apart)
        // disappears, but the 64-block grid (16 px apart) remains.
        if (spacing * px < 6) return;
        double left = wxAt(0), right = wxAt(width);
        // The first line is the nearest multiple of spacing at or left of the screen edge.
        for (long m = (long) Math.floor(left / spacing) * spacing; m <= right; m += spacing) {
            int s = sx(m);
            if (s >= 0 && s < width) ctx.fill(s, 0, s + 1, height, color);
        }
        double top = wzAt(0), bottom = wzAt(height);
        for (long m = (long) Math.floor(top / spacing) * spacing; m <= bottom; m += spacing) {
            int s = sy(m);
            if (s >= 0 && s < height) ctx.fill(0, s, width, s + 1, color);
        }
    }

    /** The maximum-frame bounds, as corner brackets. */
    private void drawBounds(GuiGraphics ctx) {
        int ink = HoloTheme.themeInk2();
        int x0 = sx(machine.getX() - maxOff), x1 = sx(machine.getX() + maxOff);
        int y0 = sy(machine.getZ() - maxOff), y1 = sy(machine.getZ() + maxOff);
        // Bracket arms are one eighth of the bounds' on-screen width, clamped to between 10 and 48
        // px.
        int arm = Math.max(10, Math.min(48, (x1 - x0) / 8));
        int c = argb(0x99, ink);
        corner(ctx, x0, y0, arm, arm, c);
        corner(ctx, x1, y0, -arm, arm, c);
        corner(ctx, x0, y1, arm, -arm, c);
        corner(ctx, x1, y1, -arm, -arm, c);
    }

    private void corner(GuiGraphics ctx, int x, int y, int ax, int ay, int color) {
        ctx.fill(Math.min(x, x + ax), y, Math.max(x, x + ax), y + 1, color);
        ctx.fill(x, Math.min(y, y + ay), x + 1, Math.max(y, y + ay), color);
    }

    /** Range rings: the LIVE selection in ice, and the TARGET pick in hot when it differs from the live one. */
    private void drawRings(GuiGraphics ctx) {
        int ice = HoloTheme.themeIce(), hot = HoloTheme.themeHot();
        int liveX = machine.getX() + be.offX(), liveZ = machine.getZ() + be.offZ();
        ring(ctx, liveX, liveZ, be.rangeMeters(), argb(0x26, ice), 3);
        ring(ctx, liveX, liveZ, be.rangeMeters(), argb(0xCC, ice), 2);
        if (tgtX != liveX || tgtZ != liveZ || scaleIdx != be.scaleIndex()) {
            ring(ctx, tgtX, tgtZ, scales[scaleIdx], argb(0x26, hot), 3);
            ring(ctx, tgtX, tgtZ, scales[scaleIdx], argb(0xCC, hot), 2);
        }
    }

    private void ring(GuiGraphics ctx, double cx, double cz, double radius, int color, int dot) {
        double rp = radius * px;
        // For example, radius 256 at px 1 gives 409 dots; small rings still get 96.
        int segs = Mth.clamp((int) (rp * 1.6), 96, 720);   // dot count grows with the on-screen radius
        for (int i = 0; i < segs; i++) {
            double a = Math.PI * 2 * i / segs;
            int x = sx(cx + Math.cos(a) * radius), y = sy(cz + Math.sin(a) * radius);
            // Skips dots that lie fully off screen.
            if (x < -dot || y < -dot || x > width || y > height) continue;
            ctx.fill(x, y, x + dot, y + dot, color);
        }
    }

    /** Machine marker, target reticle, player marker + heading — re-projected each frame. */
    private void drawMarkers(GuiGraphics ctx) {
        int ice = HoloTheme.themeIce(), hot = HoloTheme.themeHot(), ink = HoloTheme.themeInk1();
        cross(ctx, sx(machine.getX()), sy(machine.getZ()), 5, argb(0xE6, ice));
        reticle(ctx, sx(tgtX), sy(tgtZ), argb(0xE6, hot));
        if (minecraft != null && minecraft.player != null) {
            int mx = sx(minecraft.player.getX()), mz = sy(minecraft.player.getZ());
            cross(ctx, mx, mz, 3, argb(0xFF, ink));
            double yaw = Math.toRadians(minecraft.player.getYRot());
            // Minecraft yaw 0 faces +Z. Since screen y follows z, the heading points down the
            // screen at yaw 0.
            double hx = -Math.sin(yaw), hz = Math.cos(yaw);
            // The heading is a dotted line from 4 to 12 px out from the player marker.
            for (int i = 4; i <= 12; i++) {
                int x = mx + (int) Math.round(hx * i), y = mz + (int) Math.round(hz * i);
                ctx.fill(x, y, x + 1, y + 1, argb(0xCC, ink));
            }
        }
    }

    private void cross(GuiGraphics ctx, int x, int y, int arm, int color) {
        ctx.fill(x - arm, y, x + arm + 1, y + 1, color);
        ctx.fill(x, y - arm, x + 1, y + arm + 1, color);
    }

    private void reticle(GuiGraphics ctx, int x, int y, int color) {
        for (int s = -1; s <= 1; s += 2) {
            ctx.fill(x + s * 4, y, x + s * 10, y + 1, color);
            ctx.fill(x, y + s * 4, x + 1, y + s * 10, color);
        }
    }

    /** Screen corner brackets, the text readouts and the bottom status line. */
    private void drawReadouts(GuiGraphics ctx, int mx, int my) {
        int ink1 = argb(0xFF, HoloTheme.themeInk1()), ink2 = argb(0xFF, HoloTheme.themeInk2());
        int hot = argb(0xFF, HoloTheme.themeHot());
        int reg = argb(0x66, HoloTheme.themeIce());
        corner(ctx, 4, 4, 26, 26, reg);
        corner(ctx, width - 5, 4, -26, 26, reg);
        corner(ctx, 4, height - 5, 26, -26, reg);
        corner(ctx, width - 5, height - 5, -26, -26, reg);

        ctx.drawString(font, Component.translatable("screen.vectoritems.holo_map.title", be.scaleLabel()).getString(), 14, 12, ink1);
        ctx.drawString(font, Component.translatable("screen.vectoritems.holo_map.machine",
                machine.getX(), machine.getZ(), be.rangeMeters()).getString(), 14, 24, ink2);
        ctx.drawString(font, Component.translatable("screen.vectoritems.holo_map.select",
                tgtX, tgtZ, scales[scaleIdx]).getString(), 14, 36, hot);

        int cx = (int) Math.round(wxAt(mx)), cz = (int) Math.round(wzAt(my));
        short cy = heightAt(cx, cz);
        String cur = Component.translatable("screen.vectoritems.holo_map.cursor", cx, cz,
                (cy == NONE_Y ? "—" : String.valueOf(cy))).getString();
        ctx.drawString(font, cur, width - 14 - font.width(cur), 12, ink2);
        // Zoom is shown as ×px when magnified and ÷(1/px) when reduced. For example, 0.25 shows
        // ÷4.
        String north = Component.translatable("screen.vectoritems.holo_map.north",
                px >= 1 ? ("×" + (int) px) : ("÷" + (int) (1f / px))).getString();
        ctx.drawString(font, north, width - 14 - font.width(north), 24, ink2);
        String metric = Component.translatable("screen.vectoritems.holo_map.metric", step, BAND).getString();
        ctx.drawString(font, metric, width - 14 - font.width(metric), 36, ink2);

        // Chunk-provenance legend and sampling readout for the settled view window.
        drawAtlas(ctx, ink1, ink2, hot);

        String state = status();
        ctx.drawCenteredString(font, state, width / 2, height - 42, (clamped || linkDown) ? hot : ink2);
    }

    private String status() {
        if (linkDown) return Component.translatable("screen.vectoritems.holo_map.status.no_link").getString();
        if (minecraft == null || minecraft.level == null)
            return Component.translatable("screen.vectoritems.holo_map.status.no_world").getString();
        // Status precedence: no link, no world, nothing scanned, scanning percentage, clamped
        // target, then the hint.
        int known = winTotal - winProv[TerrainSource.Prov.UNKNOWN.ordinal()];
        if (winTotal > 0 && known == 0)
            return Component.translatable("screen.vectoritems.holo_map.status.unscanned").getString();
        if (winTotal > 0 && known < winTotal)
            return Component.translatable("screen.vectoritems.holo_map.status.scanning", known * 100 / winTotal).getString();
        if (clamped)
            return Component.translatable("screen.vectoritems.holo_map.status.clamped", maxOff).getString();
        return Component.translatable("screen.vectoritems.holo_map.status.hint").getString();
    }

    /** Surface height at a world column for the cursor readout. */
    private short heightAt(double worldX, double worldZ) {
        if (minecraft == null || minecraft.level == null) return NONE_Y;
        TerrainSource.Col c = new TerrainSource.Col();
        TerrainSource.sample(new TerrainSource.Cursor(minecraft.level),
                (int) Math.floor(worldX), (int) Math.floor(worldZ), c, false);
        return c.y == Integer.MIN_VALUE ? NONE_Y : (short) Mth.clamp(c.y, -30000, 30000);
    }

    /** Chunk-provenance readouts: sampling percentage and rate, missing-data and no-server notes, the provenance
     *  legend with counts, and the cache size for the current dimension. */
    private void drawAtlas(GuiGraphics ctx, int ink1, int ink2, int hot) {
        if (minecraft == null || minecraft.level == null) return;
        int[] pv = winProv;                             // the settled view's counts
        // The floor of 1 prevents division by zero before the first count.
        int total = Math.max(1, winTotal);
        int unknown = pv[TerrainSource.Prov.UNKNOWN.ordinal()];
        int known = winTotal - unknown;
        int y = 48;
        String sampling = Component.translatable("screen.vectoritems.holo_map.atlas.sampling", known * 100 / total,
                ClientAtlas.frontPerSecond()).getString();
        ctx.drawString(font, sampling, width - 14 - font.width(sampling), y, unknown > 0 ? ink1 : ink2);
        if (unknown > 0) {   // shown while chunks are still unscanned
            String note = Component.translatable("screen.vectoritems.holo_map.atlas.not_empty").getString();
            ctx.drawString(font, note, width - 14 - font.width(note), y + 12, ink2);
        }
        if (!ClientAtlas.linked()) {
            String nl = Component.translatable("screen.vectoritems.holo_map.atlas.no_server").getString();
            ctx.drawString(font, nl, width - 14 - font.width(nl), y + 24, hot);
        }

        int lx = 14, ly = height - 74, ice = HoloTheme.themeIce();
        lx = legend(ctx, lx, ly, argb(0xFF, ice), "live", pv[TerrainSource.Prov.LIVE.ordinal()], ink2);
        lx = legend(ctx, lx, ly, argb(0xC7, ice), "cached", pv[TerrainSource.Prov.CACHED.ordinal()], ink2);
        lx = legend(ctx, lx, ly, argb(0xFF, HoloTheme.themeInk1()), "sampled", pv[TerrainSource.Prov.SAMPLED.ordinal()], ink2);
        lx = legend(ctx, lx, ly, argb(0x50, ice), "unscanned", unknown, ink2);
        legend(ctx, lx, ly, argb(0x38, ice), "ungenerated", pv[TerrainSource.Prov.UNGENERATED.ordinal()], ink2);

        String dim = ClientAtlas.dimId(minecraft.level);
        String cache = Component.translatable(ClientAtlas.full(dim)
                ? "screen.vectoritems.holo_map.atlas.cache_full" : "screen.vectoritems.holo_map.atlas.cache",
                dim, ClientAtlas.cached(dim)).getString();
        ctx.drawString(font, cache, 14, height - 60, ink2);
    }

    private int legend(GuiGraphics ctx, int x, int y, int sw, String which, int count, int ink) {
        ctx.fill(x, y + 1, x + 7, y + 8, sw);
        Component label = switch (which) {
            case "live" -> Component.translatable("screen.vectoritems.holo_map.atlas.live", count);
            case "cached" -> Component.translatable("screen.vectoritems.holo_map.atlas.cached", count);
            case "sampled" -> Component.translatable("screen.vectoritems.holo_map.atlas.sampled", count);
            case "unscanned" -> Component.translatable("screen.vectoritems.holo_map.atlas.unscanned", count);
            default -> Component.translatable("screen.vectoritems.holo_map.atlas.ungenerated", count);
        };
        String s = label.getString();
        ctx.drawString(font, s, x + 10, y, ink);
        return x + 10 + font.width(s) + 12;
    }

    private static int argb(int alpha, int rgb) {
        return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }
}
