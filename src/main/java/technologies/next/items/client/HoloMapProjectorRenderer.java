package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import technologies.next.items.HoloMapProjectorBlock;
import technologies.next.items.HoloMapProjectorBlockEntity;
import technologies.next.items.HoloOpts;

/**
 * Renders a holo map projector's map: the terrain of {@code rangeMeters()} around the projector plus its pan offset,
 * as a north-up relief hologram over the projector's deck, with a frame, an optional ruler, terrain ribs (LINK) and
 * living entities as markers. Columns come from {@link TerrainSource} (loaded chunks live, the rest from
 * {@link ClientAtlas}, whose window this renderer keeps wanted), filtered and coloured by the block entity's
 * {@link HoloOpts}; the sampled field is cached per projector and rebuilt every RESCAN ticks or when the view
 * changes. The map's size follows {@link HoloMapProjectorBlock#span()}. Subclasses place the map ({@link #posture})
 * and draw their own base ({@link #plinth}).
 */
public class HoloMapProjectorRenderer implements BlockEntityRenderer<HoloMapProjectorBlockEntity> {
    private static final float STAGE = 5.5f / 16f;          // stage top of the projector block
    private static final float HOVER = 0.28f;               // gap between the stage and the map's deck
    private static final float RELIEF = 0.6f;               // relief height per unit of span, blocks
    private static final float MAP_R = 0.95f;               // map half-size per unit of span, blocks
    private static final float EXAG = 2f;                   // vertical exaggeration over the horizontal scale
    private static final int[] Q_CELLS = {16, 24, 36};      // cells across the map per unit of span: ECO/STD/FINE
    private static final int MAX_CELLS = 96;
    private static final int BAND = 8;                      // relief posterise band, blocks (as the 2D map)
    private static final int RESCAN = 60;
    private static final int FORGET = 200;                  // ticks unseen before a field and its atlas window go

    /**
     * Where the map stands: its centre offset (dx, dz) from the block centre, the height of its deck (the plane
     * the lowest terrain sits on) and its relief, the most the terrain may rise above the deck. All in blocks.
     */
    protected record Posture(float dx, float dz, float deck, float relief) {}

    /** One projector's sampled field; lattice of (n+1)² samples across the map. */
    private static final class Field {
        int range = -1, offX, offZ, opts, n;                // what the field was built for
        Posture ps;
        float half;                                         // map half-size, blocks
        float[] y;                                          // per sample: height above the deck
        float[] rgba;                                       // per sample: colour
        int[] h;                                            // per sample: world surface y (NONE = no surface)
        boolean[] lit;                                      // per sample: inside the shape, has surface, unblocked
        int lo = 0;                                         // world y at the deck
        float vs;                                           // vertical blocks per metre
        int known, total;                                   // samples with atlas/live data, all samples
        HoloTableRenderer.Blockage clip;
        long stamp = Long.MIN_VALUE, seen;
    }

    private static final Map<BlockPos, Field> CACHE = new HashMap<>();

    public HoloMapProjectorRenderer() {
    }

    /** Client tick: drives the client atlas (harvest, requests, flushes) and forgets fields no longer drawn. */
    public static void harvest(Minecraft mc) {
        ClientAtlas.tick(mc);
        if (mc.level == null) {
            for (Field f : CACHE.values()) ClientAtlas.drop(f);
            CACHE.clear();
            return;
        }
        long now = mc.level.getGameTime();
        CACHE.values().removeIf(f -> {
            if (Math.abs(now - f.seen) <= FORGET) return false;
            ClientAtlas.drop(f);
            return true;
        });
    }

    /** Span multiplier of the block: 1, 2 or 3 for the projector sizes, 1 for anything else. */
    private static float span(BlockState st) {
        return st.getBlock() instanceof HoloMapProjectorBlock pb ? pb.span() : 1f;
    }

    /** The projector's map: centred over the block, deck a hover above the stage, relief growing with the span. */
    protected Posture posture(BlockState st) {
        return new Posture(0f, 0f, STAGE + HOVER, RELIEF * span(st));
    }

    @Override
    public void render(HoloMapProjectorBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        Level w = be.getLevel();
        if (mc.player == null || w == null) return;
        BlockPos origin = be.getBlockPos();
        if (mc.player.blockPosition().distSqr(origin) > 64 * 64) return;

        BlockState st = be.getBlockState();
        Posture ps = posture(st);
        float span = span(st);
        int opts = be.opts();
        boolean on = HoloOpts.on(opts, HoloOpts.POWER);
        int range = be.rangeMeters();
        int n = Math.min(Math.min(2 * range, MAX_CELLS), Math.round(Q_CELLS[HoloOpts.quality(opts)] * span));

        Field f = CACHE.computeIfAbsent(origin.immutable(), k -> new Field());
        f.seen = w.getGameTime();
        if (on) ClientAtlas.want(f, w, origin.getX() + be.offX(), origin.getZ() + be.offZ(), range, HoloOpts.on(opts, HoloOpts.SQUARE));
        else ClientAtlas.drop(f);
        if (Math.abs(w.getGameTime() - f.stamp) >= RESCAN || f.range != range || f.offX != be.offX() || f.offZ != be.offZ()
                || f.opts != opts || f.n != n || !ps.equals(f.ps)) {
            build(w, origin, be, ps, n, MAP_R * span, f);
        }

        float[] ic = HoloTheme.iceF();
        if (!on) for (int i = 0; i < 3; i++) ic[i] *= 0.35f;   // powered down: the deck stays, dimmed

        ms.pushPose();
        ms.translate(0.5f + ps.dx(), 0f, 0.5f + ps.dz());
        // Flat geometry is seen from both sides, and overlapping translucent layers must not occlude.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();

        plinth(b, m, ps, be.offX(), be.offZ(), ic, f.clip);
        if (on && f.y != null) {
            frame(b, m, f, ps.deck(), !HoloOpts.on(opts, HoloOpts.SQUARE), ic);
            surface(b, m, f, ps.deck(), HoloOpts.on(opts, HoloOpts.LINK));
            if (HoloOpts.on(opts, HoloOpts.RULER)) ruler(b, m, f, ps.deck(), ic);
            if (!HoloOpts.on(opts, HoloOpts.HIDE_ENTS))
                entities(b, m, mc, f, ps, origin.getX() + be.offX(), origin.getZ() + be.offZ(), range,
                        !HoloOpts.on(opts, HoloOpts.SQUARE), mc.player.tickCount + tickDelta);
        }
        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // Billboarded label above the map.
        Font tr = mc.font;
        ms.pushPose();
        ms.translate(0f, ps.deck() + ps.relief() + 0.35f, 0f);
        ms.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        ms.scale(-0.010f, -0.010f, 0.010f);
        String head = "HOLO MAP · " + (on ? be.scaleLabel() : "STANDBY");
        tr.drawInBatch(head, -tr.width(head) / 2f, 0, 0xFFFFFFFF, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        if (on) {
            List<String> parts = new ArrayList<>();
            if (HoloOpts.on(opts, HoloOpts.RULER)) parts.add("R" + range + "M");
            if (!be.offsetLabel().isEmpty()) parts.add(be.offsetLabel());
            if (HoloOpts.cut(opts) != 0) parts.add("CUT " + HoloOpts.CUT_NAME[HoloOpts.cut(opts)]);
            if (f.total > 0 && f.known < f.total) parts.add("SCAN " + f.known * 100 / f.total + "%");
            String sub = String.join(" · ", parts);
            if (!sub.isEmpty())
                tr.drawInBatch(sub, -tr.width(sub) / 2f, 11, 0xC08FB4C2, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }
        ms.popPose();
        ms.popPose();
    }

    /**
     * Samples the field: (n+1)² columns across the range through one {@link TerrainSource.Cursor}, each passed
     * through the layer cull and the cut cap ({@link TerrainSource#filtered}), placed on the deck with a vertical
     * scale that keeps the field's relief within the posture's, coloured by the tint model and shaded as the 2D map
     * ({@link HoloGrade}). Also probes the blockers around the map.
     */
    private static void build(Level w, BlockPos o, HoloMapProjectorBlockEntity be, Posture ps, int n, float half, Field f) {
        int opts = be.opts(), range = be.rangeMeters();
        f.range = range; f.offX = be.offX(); f.offZ = be.offZ(); f.opts = opts; f.n = n; f.ps = ps; f.half = half;
        f.stamp = w.getGameTime();
        int r = Mth.ceil(Math.max(Math.abs(ps.dx()), Math.abs(ps.dz())) + half) + 1;
        f.clip = HoloTableRenderer.probe(w, o, r, 0, Mth.ceil(ps.deck() + ps.relief()) + 1);
        if (!HoloOpts.on(opts, HoloOpts.POWER)) { f.y = null; return; }

        int cx = o.getX() + be.offX(), cz = o.getZ() + be.offZ(), m = n + 1;
        boolean round = !HoloOpts.on(opts, HoloOpts.SQUARE);
        int cut = HoloOpts.cutMeters(opts);
        int cap = cut == 0 ? Integer.MAX_VALUE : o.getY() + cut;
        // The layer beneath the top is only needed when something may hide or cap the top.
        boolean under = cut != 0 || (opts & (HoloOpts.HIDE_WATER | HoloOpts.HIDE_NATURE | HoloOpts.HIDE_BUILT)) != 0;
        TerrainSource.Cursor cur = new TerrainSource.Cursor(w);
        TerrainSource.Col col = new TerrainSource.Col();
        byte[] kOut = new byte[1];
        int[] h = new int[m * m];
        byte[] kind = new byte[m * m];
        boolean[] cached = new boolean[m * m], inside = new boolean[m * m];
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, known = 0;
        for (int iz = 0; iz <= n; iz++)
            for (int ix = 0; ix <= n; ix++) {
                int i = iz * m + ix;
                int wx = cx - range + ix * 2 * range / n, wz = cz - range + iz * 2 * range / n;
                TerrainSource.Prov p = TerrainSource.sample(cur, wx, wz, col, under);
                if (p != TerrainSource.Prov.UNKNOWN) known++;
                cached[i] = p == TerrainSource.Prov.CACHED;
                float ux = ix * 2f / n - 1f, uz = iz * 2f / n - 1f;
                inside[i] = !round || ux * ux + uz * uz <= 1.0001f;
                h[i] = TerrainSource.filtered(col, cap, opts, kOut);
                kind[i] = kOut[0];
                if (h[i] != TerrainSource.NONE && inside[i]) { lo = Math.min(lo, h[i]); hi = Math.max(hi, h[i]); }
            }
        f.known = known; f.total = m * m;
        if (lo > hi) { lo = o.getY(); hi = lo; }
        f.lo = lo;
        f.vs = Math.min(EXAG * half / range, ps.relief() / Math.max(1, hi - lo));

        float[] ic = HoloTheme.iceF(), hot = HoloTheme.hotF(), c = new float[4];
        int tint = HoloOpts.tint(opts), mono = HoloOpts.M_RGB[HoloOpts.mono(opts)];
        int sea = w.getSeaLevel();
        float step = 2f * range / n;                         // metres between samples
        f.h = h; f.y = new float[m * m]; f.rgba = new float[m * m * 4]; f.lit = new boolean[m * m];
        for (int iz = 0; iz <= n; iz++)
            for (int ix = 0; ix <= n; ix++) {
                int i = iz * m + ix;
                if (h[i] == TerrainSource.NONE || !inside[i]) continue;
                float y = (h[i] - lo) * f.vs;
                f.y[i] = y;
                float hx = (ix * 2f / n - 1f) * half, hz = (iz * 2f / n - 1f) * half;
                f.lit[i] = !shadowed(ps, f.clip, hx, ps.deck() + y, hz);
                byte k = kind[i];
                float t = Mth.clamp((h[i] - (sea - 24)) / 128f, 0f, 1f);
                switch (tint) {
                    case HoloOpts.T_CATEGORY -> category(k, ic, c);
                    case HoloOpts.T_HEIGHT -> {
                        float th = hi > lo ? (h[i] - lo) / (float) (hi - lo) : 0f;
                        for (int j = 0; j < 3; j++) c[j] = ic[j] + (hot[j] - ic[j]) * th;
                    }
                    case HoloOpts.T_MONO -> {
                        c[0] = ((mono >>> 16) & 0xFF) / 255f; c[1] = ((mono >>> 8) & 0xFF) / 255f; c[2] = (mono & 0xFF) / 255f;
                    }
                    default -> HoloGrade.grade(k, 0.42f * t, ic, hot, c);   // NATURAL: as the 2D map
                }
                // Land is lit from its slope; water gets a fixed light and no height band.
                boolean water = HoloGrade.isWater(k);
                float lam = water ? 0.70711f
                        : HoloGrade.lambert(slope(h, m, n, ix, iz, step, true), slope(h, m, n, ix, iz, step, false));
                float sh = HoloGrade.relief(lam, HoloGrade.gloss(k), water ? 0 : HoloGrade.band(h[i], BAND)) / HoloGrade.UNIT;
                if (cached[i]) sh *= 0.78f;                   // a cached sample dims, as on the 2D map
                for (int j = 0; j < 3; j++) f.rgba[i * 4 + j] = Math.min(1f, c[j] * sh);
                f.rgba[i * 4 + 3] = water ? 0.32f : 0.58f;
            }
    }

    /** CATEGORY tint: water a deep blue, nature greener, built blocks ghost white. */
    private static void category(byte k, float[] ic, float[] out) {
        switch (HoloOpts.category(k)) {
            case HoloOpts.CAT_WATER -> { out[0] = ic[0] * 0.35f; out[1] = ic[1] * 0.6f; out[2] = Math.min(1f, ic[2] * 1.2f); }
            case HoloOpts.CAT_NATURE -> { out[0] = ic[0] * 0.55f; out[1] = Math.min(1f, ic[1] * 1.15f); out[2] = ic[2] * 0.75f; }
            default -> { out[0] = 0.92f; out[1] = 0.96f; out[2] = 1f; }
        }
    }

    /** Surface slope along x or z in height per metre: central where both neighbours have a surface, one-sided
     *  where one does, 0 otherwise. */
    private static float slope(int[] h, int m, int n, int ix, int iz, float step, boolean axisX) {
        int i = iz * m + ix, d = axisX ? 1 : m;
        boolean hasP = axisX ? ix < n : iz < n, hasM = axisX ? ix > 0 : iz > 0;
        int hp = hasP ? h[i + d] : TerrainSource.NONE, hm = hasM ? h[i - d] : TerrainSource.NONE;
        if (hp != TerrainSource.NONE && hm != TerrainSource.NONE) return (hp - hm) / (2f * step);
        if (hp != TerrainSource.NONE) return (hp - h[i]) / step;
        if (hm != TerrainSource.NONE) return (h[i] - hm) / step;
        return 0f;
    }

    /** The terrain as one quad per cell whose four samples are lit; with {@code link} also a rib from every
     *  sample to its +x and +z neighbours (as the holo table's mesh), skipping cliffs. */
    private static void surface(BufferBuilder b, Matrix4f m, Field f, float deck, boolean link) {
        int n = f.n, mm = n + 1;
        for (int iz = 0; iz < n; iz++)
            for (int ix = 0; ix < n; ix++) {
                int i = iz * mm + ix;
                if (!f.lit[i] || !f.lit[i + 1] || !f.lit[i + mm] || !f.lit[i + mm + 1]) continue;
                vertex(b, m, f, deck, ix, iz);
                vertex(b, m, f, deck, ix + 1, iz);
                vertex(b, m, f, deck, ix + 1, iz + 1);
                vertex(b, m, f, deck, ix, iz + 1);
            }
        if (!link) return;
        float wd = f.half / n * 0.09f;                        // rib half-width
        int cliff = Math.max(6, Math.round(3f * f.range / n));
        for (int iz = 0; iz <= n; iz++)
            for (int ix = 0; ix <= n; ix++) {
                int i = iz * mm + ix;
                if (!f.lit[i]) continue;
                if (ix < n && f.lit[i + 1] && Math.abs(f.h[i] - f.h[i + 1]) <= cliff) rib(b, m, f, deck, ix, iz, ix + 1, iz, wd);
                if (iz < n && f.lit[i + mm] && Math.abs(f.h[i] - f.h[i + mm]) <= cliff) rib(b, m, f, deck, ix, iz, ix, iz + 1, wd);
            }
    }

    private static float hx(Field f, int ix) { return (ix * 2f / f.n - 1f) * f.half; }

    private static void vertex(BufferBuilder b, Matrix4f m, Field f, float deck, int ix, int iz) {
        int i = iz * (f.n + 1) + ix;
        b.addVertex(m, hx(f, ix), deck + f.y[i], hx(f, iz))
                .setColor(f.rgba[i * 4], f.rgba[i * 4 + 1], f.rgba[i * 4 + 2], f.rgba[i * 4 + 3]);
    }

    /** A flat ribbon between two samples, brighter than the surface. */
    private static void rib(BufferBuilder b, Matrix4f m, Field f, float deck, int x0, int z0, int x1, int z1, float wd) {
        int mm = f.n + 1, i0 = z0 * mm + x0, i1 = z1 * mm + x1;
        float nx = (z1 - z0) * wd, nz = -(x1 - x0) * wd, lift = 0.002f;
        float ax = hx(f, x0), az = hx(f, z0), ay = deck + f.y[i0] + lift;
        float bx = hx(f, x1), bz = hx(f, z1), by = deck + f.y[i1] + lift;
        ribVertex(b, m, ax - nx, ay, az - nz, f.rgba, i0);
        ribVertex(b, m, ax + nx, ay, az + nz, f.rgba, i0);
        ribVertex(b, m, bx + nx, by, bz + nz, f.rgba, i1);
        ribVertex(b, m, bx - nx, by, bz - nz, f.rgba, i1);
    }

    private static void ribVertex(BufferBuilder b, Matrix4f m, float x, float y, float z, float[] c, int i) {
        b.addVertex(m, x, y, z).setColor(Math.min(1f, c[i * 4] * 1.3f), Math.min(1f, c[i * 4 + 1] * 1.3f),
                Math.min(1f, c[i * 4 + 2] * 1.3f), 0.8f);
    }

    /** The map's outline on the deck: a ring for the round map, four edges for the square one. */
    private static void frame(BufferBuilder b, Matrix4f m, Field f, float deck, boolean round, float[] ic) {
        float s = f.half, bw = 0.012f;
        if (round) {
            disc(b, m, s - bw, s, 0f, 360f, deck, 72, ic[0], ic[1], ic[2], 0.45f);
            return;
        }
        flat(b, m, -s, -s, s, -s + bw, deck, ic, 0.45f);
        flat(b, m, -s, s - bw, s, s, deck, ic, 0.45f);
        flat(b, m, -s, -s + bw, -s + bw, s - bw, deck, ic, 0.45f);
        flat(b, m, s - bw, -s + bw, s, s - bw, deck, ic, 0.45f);
    }

    /** RULER: east-west and north-south axes across the deck, ticked every quarter of the range (heavier at the
     *  centre and ends), with a hot north mark. */
    private static void ruler(BufferBuilder b, Matrix4f m, Field f, float deck, float[] ic) {
        float s = f.half, y = deck + 0.001f, aw = 0.003f;
        flat(b, m, -s, -aw, s, aw, y, ic, 0.40f);
        flat(b, m, -aw, -s, aw, s, y, ic, 0.40f);
        for (int k = -4; k <= 4; k++) {
            float p = k / 4f * s, len = k % 2 == 0 ? 0.05f : 0.028f, tw = 0.005f;
            flat(b, m, p - tw, -len, p + tw, len, y, ic, 0.55f);   // on the east-west axis
            flat(b, m, -len, p - tw, len, p + tw, y, ic, 0.55f);   // on the north-south axis
        }
        float[] hot = HoloTheme.hotF();
        b.addVertex(m, -0.04f, y, -s - 0.02f).setColor(hot[0], hot[1], hot[2], 0.8f);
        b.addVertex(m, 0f, y, -s - 0.10f).setColor(hot[0], hot[1], hot[2], 0.8f);
        b.addVertex(m, 0f, y, -s - 0.10f).setColor(hot[0], hot[1], hot[2], 0.8f);
        b.addVertex(m, 0.04f, y, -s - 0.02f).setColor(hot[0], hot[1], hot[2], 0.8f);
    }

    /** Living entities inside the map's window as columns standing on their map spot: monsters pulse in the hot
     *  colour, players are white, the rest use the ice colour. */
    private static void entities(BufferBuilder b, Matrix4f m, Minecraft mc, Field f, Posture ps, int cx, int cz,
                                 int range, boolean round, float ticks) {
        if (mc.level == null) return;
        List<Entity> list = mc.level.getEntities((Entity) null, new AABB(cx - range, mc.level.getMinBuildHeight(), cz - range,
                cx + range + 1, mc.level.getMaxBuildHeight(), cz + range + 1), Entity::isAlive);
        int ice = HoloTheme.themeIce(), hot = HoloTheme.themeHot(), shown = 0;
        float span = f.half / MAP_R;
        for (Entity e : list) {
            if (!(e instanceof LivingEntity)) continue;
            if (shown >= 48) break;                            // bounded even in a stampede
            float ux = (float) (e.getX() - cx - 0.5) / range, uz = (float) (e.getZ() - cz - 0.5) / range;
            if (Math.abs(ux) > 1f || Math.abs(uz) > 1f || (round && ux * ux + uz * uz > 1f)) continue;
            float x = ux * f.half, z = uz * f.half;
            float y = ps.deck() + Mth.clamp((float) (e.getY() - f.lo) * f.vs, 0f, ps.relief());
            if (shadowed(ps, f.clip, x, y, z)) continue;
            boolean foe = e instanceof Monster;
            int c = foe ? hot : (e instanceof Player ? 0xFFFFFF : ice);
            float a = foe ? 0.8f * (0.55f + 0.45f * Mth.sin(ticks * 0.3f)) : 0.55f;
            column(b, m, x, y, z, (foe ? 0.16f : 0.11f) * span, c, a, 0.012f * span);
            shown++;
        }
    }

    /** Two crossed quads rising from (x, y, z) by hgt, fading to transparent at the top. */
    private static void column(BufferBuilder b, Matrix4f m, float x, float y, float z, float hgt, int rgb, float a, float w) {
        float r = ((rgb >>> 16) & 0xFF) / 255f, g = ((rgb >>> 8) & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
        for (int k = 0; k < 2; k++) {
            float ux = k == 0 ? w : 0f, uz = k == 0 ? 0f : w;
            b.addVertex(m, x - ux, y, z - uz).setColor(r, g, bl, a);
            b.addVertex(m, x + ux, y, z + uz).setColor(r, g, bl, a);
            b.addVertex(m, x + ux, y + hgt, z + uz).setColor(r, g, bl, 0f);
            b.addVertex(m, x - ux, y + hgt, z - uz).setColor(r, g, bl, 0f);
        }
    }

    /** Axis-aligned flat rectangle at height y. */
    private static void flat(BufferBuilder b, Matrix4f m, float x0, float z0, float x1, float z1, float y, float[] ic, float a) {
        b.addVertex(m, x0, y, z0).setColor(ic[0], ic[1], ic[2], a);
        b.addVertex(m, x1, y, z0).setColor(ic[0], ic[1], ic[2], a);
        b.addVertex(m, x1, y, z1).setColor(ic[0], ic[1], ic[2], a);
        b.addVertex(m, x0, y, z1).setColor(ic[0], ic[1], ic[2], a);
    }

    /**
     * The projector's deck under the map: an emitter ring on the stage with 24 ticks (heavier every 90°), a lens, a
     * marker at the bearing of the map offset, and glow walls rising from the ring toward the map's deck, each
     * skipped where it is blocked.
     */
    protected void plinth(BufferBuilder b, Matrix4f m, Posture ps, int offX, int offZ, float[] ic, HoloTableRenderer.Blockage cl) {
        final float y = STAGE + 0.006f, ring = 0.375f;
        disc(b, m, ring - 0.02f, ring, 0f, 360f, y, 48, ic[0], ic[1], ic[2], 0.45f);
        disc(b, m, 0f, 0.07f, 0f, 360f, y, 16, ic[0], ic[1], ic[2], 0.55f);
        for (int i = 0; i < 24; i++) {
            boolean card = i % 6 == 0;
            disc(b, m, card ? 0.30f : 0.325f, ring - 0.025f, i * 15f, i * 15f + (card ? 2.6f : 1.4f), y, 2,
                    ic[0], ic[1], ic[2], card ? 0.5f : 0.22f);
        }
        if (offX != 0 || offZ != 0) {
            float brg = (float) Math.toDegrees(Math.atan2(offX, offZ));
            disc(b, m, 0.08f, 0.29f, brg - 1.2f, brg + 1.2f, y, 2, ic[0], ic[1], ic[2], 0.72f);
        }
        float y1 = ps.deck() - 0.15f;
        if (y1 <= y + 0.004f) return;
        int segs = 24;
        float sd = 360f / segs, ym = (y + y1) * 0.5f;
        for (int i = 0; i < segs; i++) {
            float mid = i * sd + sd * 0.5f;
            if (barred(ps, cl, mid, ring, y1) || barred(ps, cl, mid, ring, ym)) continue;
            skin(b, m, i * sd + 1f, (i + 1) * sd - 1f, y, ring, y1, ring, ic, 0.16f, 0.02f);
        }
    }

    /** Flat annulus sector between rIn and rOut from deg0 to deg1 (0° = +z, 90° = +x) at height y, in segs quads. */
    protected static void disc(BufferBuilder b, Matrix4f m, float rIn, float rOut, float deg0, float deg1, float y, int segs,
                               float r, float g, float bl, float a) {
        float step = (deg1 - deg0) / segs;
        for (int i = 0; i < segs; i++) {
            float a0 = (deg0 + step * i) * Mth.DEG_TO_RAD, a1 = a0 + step * Mth.DEG_TO_RAD;
            float s0 = Mth.sin(a0), c0 = Mth.cos(a0), s1 = Mth.sin(a1), c1 = Mth.cos(a1);
            b.addVertex(m, s0 * rIn, y, c0 * rIn).setColor(r, g, bl, a);
            b.addVertex(m, s0 * rOut, y, c0 * rOut).setColor(r, g, bl, a);
            b.addVertex(m, s1 * rOut, y, c1 * rOut).setColor(r, g, bl, a);
            b.addVertex(m, s1 * rIn, y, c1 * rIn).setColor(r, g, bl, a);
        }
    }

    /** Wall strip from deg0 to deg1 between (y0, radius r0) and (y1, radius r1), alpha a0 at the bottom fading to
     *  a1 at the top; one quad per 10° or less. */
    protected static void skin(BufferBuilder b, Matrix4f m, float deg0, float deg1, float y0, float r0, float y1, float r1,
                               float[] ic, float a0, float a1) {
        int segs = Math.max(1, Mth.ceil(Math.abs(deg1 - deg0) / 10f));
        float step = (deg1 - deg0) / segs;
        for (int i = 0; i < segs; i++) {
            float t0 = (deg0 + step * i) * Mth.DEG_TO_RAD, t1 = t0 + step * Mth.DEG_TO_RAD;
            float s0 = Mth.sin(t0), c0 = Mth.cos(t0), s1 = Mth.sin(t1), c1 = Mth.cos(t1);
            b.addVertex(m, s0 * r0, y0, c0 * r0).setColor(ic[0], ic[1], ic[2], a0);
            b.addVertex(m, s1 * r0, y0, c1 * r0).setColor(ic[0], ic[1], ic[2], a0);
            b.addVertex(m, s1 * r1, y1, c1 * r1).setColor(ic[0], ic[1], ic[2], a1);
            b.addVertex(m, s0 * r1, y1, c0 * r1).setColor(ic[0], ic[1], ic[2], a1);
        }
    }

    /** Whether the point at bearing deg, radius and height y around the map centre lies behind a blocker, seen
     *  from the map centre. */
    protected boolean barred(Posture ps, HoloTableRenderer.Blockage cl, float deg, float radius, float y) {
        float a = deg * Mth.DEG_TO_RAD;
        return shadowed(ps, cl, Mth.sin(a) * radius, y, Mth.cos(a) * radius);
    }

    /** Same test for a point (x, y, z) relative to the map centre; y from the block's floor. */
    private static boolean shadowed(Posture ps, HoloTableRenderer.Blockage cl, float x, float y, float z) {
        return cl != null && cl.shadowed(ps.dx(), ps.dz(), ps.dx() + x, y, ps.dz() + z);
    }

    @Override
    public boolean shouldRenderOffScreen(HoloMapProjectorBlockEntity be) { return true; }

    @Override
    public int getViewDistance() { return 64; }
}
