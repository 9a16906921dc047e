/*
 * Renders a console block's hologram: each frame it measures the player's distance and gaze,
 * advances an open phase with hysteresis, and every 40 game ticks refreshes a cached survey of
 * nearby storages, crops and sign readings. From that survey it builds the card specs and draws
 * three passes in a frame rotated to the block's facing: text and icons, card frames, then overlay
 * geometry. Phase and survey live in static maps keyed by block position, so every render of the
 * same console shares them. Each card's progress is the global phase delayed by a stagger, and
 * each visual element fades in over its own window of that progress through an ease-out curve.
 */
package technologies.next.items.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.Vec3;

import technologies.next.items.HoloConsoleBlock;
import technologies.next.items.HoloConsoleBlockEntity;
import technologies.next.items.HoloSignBlockEntity;
import technologies.next.items.StorageSummary;

/**
 * Holographic console: a fan of statistic cards above the block that unfolds
 * when a player looks at it from close by. Drawn in three layers:
 *
 * <ol>
 *   <li>Card text, item icons and labels.</li>
 *   <li>Card frames.</li>
 *   <li>Overlay geometry: emitter cube, thread, shelf ruler, traces, sweep
 *       line and floor grid.</li>
 * </ol>
 */
public class HoloConsoleRenderer implements BlockEntityRenderer<HoloConsoleBlockEntity> {

    /** Ticks between surveys. */
    private static final int POLL = 40;
    /** Height of the hologram shelf above the block, for a block top of 0.1875. */
    private static final float SHELF_Y = 1.4F;

    /** Depth offset per card tier. */
    private static final float[] TIER_Z = {0.26F, 0.0F, -0.3F};
    /** Layout as {card key, column, row, tier}; column and row are in card
     *  widths and heights. */
    private static final float[][] CARDS = {
            {0, 0.00F, -0.62F, 0}, {1, -0.92F, -1.70F, 1}, {2, 0.92F, -1.70F, 1},
            {3, -1.72F, -0.62F, 1}, {4, 1.72F, -0.62F, 1},
            {5,  2.45F, -0.62F, 2},
            {6,  0.00F,  0.70F, 1}, // night alert card
    };

    /** Seconds for a full close. */
    private static final float CLOSE_SEC = 0.5F;
    /** Per-card start delay of the unfold, in seconds. */
    private static final float STAGGER = 0.035F;
    /** Card keys, as used in CARDS. */
    private static final int K_SURVEY = 0, K_LIVE = 1, K_CROP = 2, K_STORE = 3, K_SMELT = 4, K_WATER = 5,
            K_ALERT = 6;

    /** Cached survey of a console's surroundings. */
    private static final class Survey {
        /**
         * Sign readings indexed by the HoloSignBlockEntity CTX_ constants; while null, placeName
         * answers OUTPOST and compose builds only the survey card.
         */
        private HoloSignBlockEntity.Reading[] rd;
        private long stamp = Long.MIN_VALUE;
        /**
         * Offsets are in blocks, each within -4..4 because points() keeps only positions that
         * close; the survey mini-map draws them at 3.2 card units per block.
         */
        private final List<int[]> pts = new ArrayList<>(); // {right, forward, kind 0 storage·1 kind-3 storage·2 crop}
        /**
         * Parallel lists with at most four entries, ordered by descending count; topN.get(i) is
         * the total for top.get(i).
         */
        private final List<ItemStack> top = new ArrayList<>();
        private final List<Integer> topN = new ArrayList<>();
    }

    /**
     * Keyed by immutable copies of the console position, so every frame of one console finds the
     * same entry.
     */
    private static final Map<BlockPos, Survey> CACHE = new HashMap<>();
    /** {phase, lastSeenNanos} per console. */
    private static final Map<BlockPos, double[]> PHASE = new HashMap<>();

    public HoloConsoleRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Render from a little beyond the fold distance. */
    public int getViewDistance() {
        // Truncates the configured fold distance and adds 8 blocks, e.g. a fold distance of 12.5
        // gives 20; render itself bails out beyond fold + 4.
        return (int) HoloConfig.get().holoConsoleFoldDistance + 8;
    }

    /** The hologram floats above the shelf — let it draw off-screen. */
    @Override
    public boolean shouldRenderOffScreen(HoloConsoleBlockEntity be) {
        return true;
    }

    /**
     * Runs once per frame per console; the phase and survey updates happen before any drawing, so
     * they keep advancing even when nothing is drawn.
     */
    @Override
    public void render(HoloConsoleBlockEntity be, float tickDelta, PoseStack ms,
                       MultiBufferSource vcp, int light, int overlay) {
        var mc = Minecraft.getInstance();
        var w = be.getLevel();
        if (w == null || mc.player == null) return;
        // Binds the block so its topY() can adjust the shelf height.
        if (!(be.getBlockState().getBlock() instanceof HoloConsoleBlock blk)) return;
        var hc = HoloConfig.get();
        BlockPos o = be.getBlockPos();
        Direction facing = be.getBlockState().getValue(HoloConsoleBlock.FACING);

        // Straight-line distance from the player's eye to the block centre, compared against the
        // configured open and fold distances.
        double dist = Math.sqrt(mc.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(o)));
        // Nothing to show that is worth a draw call.
        if (dist > hc.holoConsoleFoldDistance + 4.0) return;

        // Keeps the shelf at a fixed height over the block's actual top: a topY of 0.5 gives 1.4 +
        // 0.3125 = 1.7125.
        float shelf = SHELF_Y + (blk.topY() - 0.1875F);
        boolean lit = be.getBlockState().getValue(HoloConsoleBlock.LIT);
        Vec3 eye = mc.player.getEyePosition();
        Vec3 mid = Vec3.atLowerCornerOf(o).add(0.5, shelf - 0.3, 0.5);
        Vec3 look = mc.player.getViewVector(tickDelta);
        // Cosine of the angle between the view direction and the direction to a point 0.3 below
        // the shelf; the 0.3 threshold below accepts gazes within about 72.5 degrees.
        double toward = look.dot(mid.subtract(eye).normalize());

        // Open/close with hysteresis: opens over the configured time, closes
        // over CLOSE_SEC.
        double[] ph = PHASE.computeIfAbsent(o.immutable(), k -> new double[]{0, System.nanoTime()});
        // Past the halfway point the console counts as open, which switches on the wider fold
        // distance.
        boolean wasOpen = ph[0] > 0.5;
        // Hysteresis: with open distance 6 and fold distance 10, a closed console seen from 8
        // blocks stays closed while an open one stays open; being unlit or looking away always
        // closes it.
        boolean want = lit && toward >= 0.3
                && (dist <= hc.holoConsoleOpenDistance
                || (wasOpen && dist <= hc.holoConsoleFoldDistance));
        float openSec = Math.max(0.2F, hc.holoConsoleOpenMillis / 1000F);
        long now = System.nanoTime();
        // Seconds since this console last rendered, clamped to 0..0.25 so a long gap, e.g. while
        // off-screen, advances the phase by at most a quarter second.
        double dt = Math.min(0.25, Math.max(0, (now - (long) ph[1]) / 1e9));
        ph[1] = now;
        // With holoConsoleOpenMillis 400 the open time is 0.4 s, so a 0.05 s frame adds 0.125
        // while opening, and the same frame subtracts 0.1 while closing over CLOSE_SEC.
        ph[0] = Mth.clamp(ph[0] + (want ? dt / openSec : -dt / CLOSE_SEC), 0, 1);
        float phase = (float) ph[0];

        Survey sv = CACHE.computeIfAbsent(o.immutable(), k -> new Survey());
        // Re-surveys once 40 ticks have passed; the absolute difference also refreshes after game
        // time jumps backward by that much.
        if (Math.abs(w.getGameTime() - sv.stamp) >= POLL) {
            sv.stamp = w.getGameTime();
            sv.rd = HoloSignBlockEntity.surveyAll(w, o);
            points(w, o, facing, sv);
        }
        // The survey above still refreshes for unlit consoles; only an unlit, fully closed console
        // returns here, while a lit closed one still draws its emitter cube.
        if (!lit && phase <= 0.001F) return;

        Font tr = mc.font;
        // Rebuilt every frame from the cached readings because the clock, weather and night alert
        // follow the live world time.
        Map<Integer, HoloCard.Spec> specs = compose(w, sv);
        String place = placeName(sv);
        boolean night = specs.containsKey(K_ALERT);
        HoloCard.Spec[] arr = specs.values().toArray(new HoloCard.Spec[0]);
        // One width and height serve every card, measured over all specs, so the column and row
        // multipliers in CARDS give an even grid.
        float cw = HoloCard.width(tr, arr, 120);
        float ch = HoloCard.height();
        float unit = (float) hc.holoConsoleUnit;
        // 3.1 blocks expressed in card units; the ruler, sweep and place label all scale from it.
        float shelfHalf = 3.1F / unit;

        // Projection onto the card plane for focus hit-testing.
        float[] hit = hit(eye, look, o, facing, shelf, unit);

        ms.pushPose();
        ms.translate(0.5F, shelf, 0.5F);
        ms.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        HoloCard.enter(ms, unit);

        // Thread and shelf line draw in over the first quarter.
        float pLine = seg(phase, 0.00F, 0.25F);
        float threadTop = 0F;
        // Card-space y grows downward, so this positive value is the block top, below the shelf
        // origin.
        float threadBot = (shelf - blk.topY()) / unit;

        // Cards present in specs: {key, x, y, tier, order}.
        List<float[]> placed = new ArrayList<>();
        int idx = 0;
        for (float[] c : CARDS) {
            int k = (int) c[0];
            if (!specs.containsKey(k)) continue;
            // Column and row scale by card size plus a 9-unit gap, e.g. cw 100 at column -0.92
            // gives x = -100.28; the order counts only present cards, so missing cards leave no
            // gap in the stagger.
            placed.add(new float[]{k, c[1] * (cw + 9), c[2] * (ch + 9), c[3], idx++});
        }
        int n = placed.size();
        // Stretches the phase so the last card still completes: 7 cards with a 0.5 s open time
        // give total 1.49, and card 6 (lag 0.42) reaches 1.49 - 0.42, clamped to 1, at phase 1.
        float total = 1 + STAGGER * n / openSecOr(hc);
        int focus = -1;
        // Focus is tested only when almost fully open, against each card's tier-scaled half
        // extents; if cards overlap, the later one in CARDS order wins.
        if (hit != null && phase > 0.95F) { // focus the card under the crosshair
            for (float[] c : placed) {
                float k2 = HoloCard.SCALE[(int) c[3]];
                if (Math.abs(hit[0] - c[1]) <= cw * k2 / 2 && Math.abs(hit[1] - c[2]) <= ch * k2 / 2)
                    focus = (int) c[0];
            }
        }
        // Icons need a storage card and a non-empty tally; with focus-expand enabled they appear
        // only while the storage card is focused.
        boolean showItems = specs.containsKey(K_STORE) && !sv.top.isEmpty()
                && (!hc.holoConsoleFocusExpand || focus == K_STORE);

        // ── 1. card text ──
        for (float[] c : placed) {
            // Text fades in over 0.58–0.82 of the card's own progress, after its frame window of
            // 0.38–0.68, so words appear on glass already in place.
            float q = local(phase, c[4], total, hc);
            float aText = seg(q, 0.58F, 0.82F);
            int k = (int) c[0];
            int tier = (int) c[3];
            // The water card has no text or frame; it is drawn later as a cube with its own
            // labels.
            if (aText <= 0.004F || k == K_WATER) continue;
            float bright = focus == k ? 1F : HoloCard.BRIGHT[tier];
            ms.pushPose();
            // The extra 0.6 puts text slightly in front of its frame at the same tier depth.
            ms.translate(c[1], c[2], TIER_Z[tier] / unit + 0.6F);
            float s = HoloCard.SCALE[tier];
            ms.scale(s, s, s);
            // A focused card is drawn with tier-0 styling at full brightness instead of its tier's
            // dimming.
            HoloCard.text(ms, vcp, tr, specs.get(k), cw, ch, focus == k ? 0 : tier, aText * bright);
            ms.popPose();
        }
        // Driven by the global phase rather than per-card progress, so every label, icon and the
        // mini-map appear together near the end of the unfold.
        float aImg = seg(phase, 0.72F, 0.92F);
        if (aImg > 0.01F) {
            // Water: labels next to the cube.
            for (float[] c : placed) {
                if ((int) c[0] != K_WATER) continue;
                // Uses tier-2 depth, the tier the water card has in CARDS.
                WorldGauges.text(tr, ms, vcp, "WATER", c[1] + 14, c[2] - 6, 0.9F,
                        TIER_Z[2] / unit + 0.6F, 0xB9CFDB, aImg);
                WorldGauges.text(tr, ms, vcp, "COMPRESSED", c[1] + 14, c[2] + 4, 0.55F,
                        TIER_Z[2] / unit + 0.6F, 0x7F97A5, aImg);
            }
            // Storage: the top item stacks as icons with counts above the card.
            if (showItems) {
                float[] sc = find(placed, K_STORE);
                if (sc != null) {
                    for (int i = 0; i < Math.min(4, sv.top.size()); i++) {
                        // Slots form a 2x2 grid above the card: i % 2 picks the left or right
                        // half, i / 2 the row, 18 units apart; e.g. i = 3 is the right column of
                        // the second row.
                        float bx = sc[1] - cw * 0.5F + (i % 2) * (cw * 0.5F) + 4;
                        float by = sc[2] - ch * 0.5F - 40 + (i / 2) * 18;
                        WorldGauges.icon(mc, ms, vcp, sv.top.get(i), bx + 8, by + 8, 13, o);
                        // Counts are shown with grouping separators, e.g. 12,345.
                        WorldGauges.text(tr, ms, vcp, String.format("%,d", sv.topN.get(i)), bx + 19, by + 4,
                                0.8F, TIER_Z[1] / unit + 0.6F, 0xEEF7FC, aImg);
                    }
                }
            }
            if (hc.holoConsolePlaceLabel) {
                // Pinned at 78% of the shelf's left half, 8 units below the shelf line; it shows
                // red by day and pale at night.
                float lx = -shelfHalf * 0.78F, ly = 8;
                WorldGauges.text(tr, ms, vcp, place, lx, ly, 0.95F, 0.6F,
                        night ? 0xEEF7FC : 0xE0392E, aImg);
                WorldGauges.text(tr, ms, vcp, o.getX() + " " + o.getY() + " " + o.getZ(), lx, ly + 10,
                        0.6F, 0.6F, 0x7F97A5, aImg);
            }
        }

        // ── 2. card frames ──
        for (float[] c : placed) {
            float q = local(phase, c[4], total, hc);
            float aGlass = seg(q, 0.38F, 0.68F);
            int k = (int) c[0];
            int tier = (int) c[3];
            if (aGlass <= 0.004F || k == K_WATER) continue;
            // Frames slide forward from behind as they fade in.
            float zz = TIER_Z[tier] / unit - (1 - aGlass) * 40;
            ms.pushPose();
            ms.translate(c[1], c[2], zz);
            float s = HoloCard.SCALE[tier];
            ms.scale(s, s, s);
            HoloCard.frame(ms, vcp, specs.get(k), cw, ch, focus == k ? 0 : tier, aGlass);
            ms.popPose();
        }

        // ── 3. overlay geometry: emitter cube, thread, ruler, traces, sweep, floor grid ──
        Geo.begin();
        int ice = 0x8FD8F2, ink = 0xEEF7FC, ink3 = 0x7F97A5;
        // Emitter cube below the shelf: fades to a quarter as the console opens.
        float cubeA = 1 - seg(phase, 0.05F, 0.30F);
        // threadBot - 14 is 14 units above the block top; the opacity floor of 0.25 keeps the cube
        // at 0.2 alpha even when fully open.
        if (lit) Geo.cube(ms, 0, threadBot - 14, 0, 6, 0.8F, ice, 0.8F * Math.max(cubeA, 0.25F));
        if (pLine > 0.004F) {
            // Thread from the block up to the shelf.
            Geo.line(ms, 0, threadBot, 0, threadBot + (threadTop - threadBot) * pLine,
                    0, 0.9F, ice, 0.85F * pLine);
            // Shelf ruler with ticks, every fourth one long.
            float half = shelfHalf * pLine;
            // Grows outward from the centre as pLine rises, reaching the full shelf width at a
            // quarter of the phase.
            Geo.line(ms, -half, 0, half, 0, 0, 0.7F, ink, 0.55F * pLine);
            float tick = 0.25F / unit;
            // One tick every quarter block, mirrored to both sides; rounding x / tick guards
            // against float drift so each whole block gets a long tick, and skipping the mirror at
            // x = 0 avoids a doubled centre tick.
            for (float x = 0; x <= half; x += tick) {
                float len = (Math.round(x / tick) % 4 == 0) ? 5 : 2.5F;
                Geo.line(ms, x, 0, x, len, 0, 0.5F, ink3, 0.5F * pLine);
                if (x > 0) Geo.line(ms, -x, 0, -x, len, 0, 0.5F, ink3, 0.5F * pLine);
            }
        }

        // Traces: corner markers rise up the thread, then spread out to each
        // card's corners.
        for (float[] c : placed) {
            float q = local(phase, c[4], total, hc);
            int k = (int) c[0];
            int tier = (int) c[3];
            float s = HoloCard.SCALE[tier];
            float hw = cw * s * 0.5F, hh = ch * s * 0.5F, z = TIER_Z[tier] / unit;
            float pc = seg(q, 0.18F, 0.45F);
            // Markers appear only mid-flight and vanish once the card's frame has taken over.
            if (pc > 0.004F && pc < 0.999F) {
                for (int cx = -1; cx <= 1; cx += 2)
                    for (int cy = -1; cy <= 1; cy += 2) {
                        float tx = c[1] + cx * hw, ty = c[2] + cy * hh;
                        float px, py;
                        // At pc 0.25 a marker is halfway from the block top to the corner's height
                        // on the centre line; at pc 0.75 it sits at the corner's height, halfway
                        // out to its x.
                        if (pc < 0.5F) { // rising phase: straight up through the thread
                            px = 0;
                            py = threadBot + (ty - threadBot) * (pc * 2);
                        } else {         // spreading phase: out to the corner
                            px = tx * ((pc - 0.5F) * 2);
                            py = ty;
                        }
                        Geo.rect(ms, px - 1.2F, py - 1.2F, px + 1.2F, py + 1.2F, z, ice, 0.9F);
                    }
            }
            // Its cube uses the same window as the frames; continue skips the lead line and
            // mini-map for this card.
            if (k == K_WATER) {
                // The water card is drawn as a cube.
                float aw = seg(q, 0.38F, 0.68F);
                Geo.cube(ms, c[1], c[2], z, 7, 0.7F, ice, 0.75F * aw);
                continue;
            }
            // Lead line from a card above the shelf down to it.
            float aLead = seg(q, 0.30F, 0.60F);
            // Only cards whose bottom edge lies above the shelf line (negative y) get a lead line
            // down to it.
            if (aLead > 0.004F && c[2] + hh < 0) {
                Geo.line(ms, c[1], c[2] + hh, c[1], 0, z, 0.5F, ink3, 0.45F * aLead);
            }
            // Survey card: mini-map of nearby storages and crops inside brackets.
            if (k == K_SURVEY && aImg > 0.01F) {
                // Map origin 34 units in from the card's right edge; with at most four blocks of
                // offset at 3.2 units each, points stay within the ±15 brackets.
                float ox = c[1] + hw - 34, oy = c[2] - 6;
                for (int[] p : sv.pts) {
                    // Ordinary storage is ink, furnace storage ice-blue, crops a dark blue.
                    int col = p[2] == 0 ? ink : p[2] == 1 ? ice : 0x3A5566;
                    Geo.rect(ms, ox + p[0] * 3.2F - 1.1F, oy - p[1] * 3.2F - 1.1F,
                            ox + p[0] * 3.2F + 1.1F, oy - p[1] * 3.2F + 1.1F, z + 0.4F, col, 0.9F * aImg);
                }
                Geo.corners(ms, ox - 15, oy - 15, ox + 15, oy + 15, z + 0.4F, 4, 0.5F, ink3, 0.6F * aImg);
            }
        }
        // Brackets around the storage item slots.
        if (showItems && aImg > 0.01F) {
            float[] sc = find(placed, K_STORE);
            if (sc != null) {
                for (int i = 0; i < Math.min(4, sv.top.size()); i++) {
                    float bx = sc[1] - cw * 0.5F + (i % 2) * (cw * 0.5F) + 4;
                    float by = sc[2] - ch * 0.5F - 40 + (i / 2) * 18;
                    // One bracket per icon slot, using the same grid arithmetic as the icon pass.
                    Geo.corners(ms, bx, by, bx + cw * 0.5F - 8, by + 16, TIER_Z[1] / unit, 3, 0.5F, ink3, 0.7F * aImg);
                }
                Geo.line(ms, sc[1] - cw * 0.5F + 4, sc[2] - ch * 0.5F - 4,
                        sc[1] - cw * 0.5F + 4, sc[2] - ch * 0.5F, TIER_Z[1] / unit, 0.5F, ink3, 0.5F * aImg);
            }
        }
        // Scan line: a brief sweep over the cards on open.
        float sw = seg(phase, 0.85F, 1.0F);
        // Sweeps only while still opening, over the last 15% of the phase; opacity peaks
        // mid-sweep, e.g. 0.55 at sw 0.5 and 0.275 at sw 0.25.
        if (hc.holoConsoleSweep && sw > 0.004F && sw < 0.999F && want) {
            float x = -shelfHalf + 2 * shelfHalf * sw;
            Geo.line(ms, x, -ch * 2.4F, x, ch * 0.4F, TIER_Z[0] / unit + 1.0F,
                    1.2F, ice, 0.55F * (1 - Math.abs(sw - 0.5F) * 2));
        }
        // Floor grid: two partial rings plus scattered motes.
        if (hc.holoConsoleFloorGrid && pLine > 0.004F) {
            // Lies shelf - 0.02 blocks below the shelf origin, measured in card units.
            float fy = (shelf - 0.02F) / unit;
            for (int ring = 0; ring < 2; ring++) {
                float r = (ring == 0 ? 1.25F : 1.85F) / unit;
                // The inner ring starts at 200 degrees and the outer at 30, spanning 110 and 80
                // degrees at full pLine, so both arcs grow with the thread.
                float a0 = ring == 0 ? 200 : 30, span = (ring == 0 ? 110 : 80) * pLine;
                int seg = 24;
                for (int i = 0; i < seg; i++) {
                    double t0 = Math.toRadians(a0 + span * i / seg);
                    double t1 = Math.toRadians(a0 + span * (i + 1) / seg);
                    float x0 = (float) Math.cos(t0) * r, z0 = (float) Math.sin(t0) * r;
                    float x1 = (float) Math.cos(t1) * r, z1 = (float) Math.sin(t1) * r;
                    float wv = 0.6F;
                    // Each segment is widened along z rather than radially, by 0.6 units each
                    // side.
                    Geo.quad(ms, new float[]{x0, fy, z0 - wv, x1, fy, z1 - wv, x1, fy, z1 + wv, x0, fy, z0 + wv},
                            ink3, 0.35F * pLine);
                }
            }
            for (int i = 0; i < 10; i++) {
                // Fixed angles (11 degrees plus 37 per mote) and radii cycling 1.5, 1.8 and 2.1
                // blocks, so the motes stay put from frame to frame.
                double t = Math.toRadians(i * 37 + 11);
                float r = (1.5F + (i % 3) * 0.30F) / unit;
                float x = (float) Math.cos(t) * r, z = (float) Math.sin(t) * r;
                Geo.quad(ms, new float[]{x - 1, fy, z - 1, x + 1, fy, z - 1, x + 1, fy, z + 1, x - 1, fy, z + 1},
                        ink3, 0.4F * pLine);
            }
        }

        Geo.end();
        ms.popPose();
    }

    private static float openSecOr(HoloConfig hc) {
        // Same formula as openSec in render: the configured open time in seconds, never below 0.2.
        return Math.max(0.2F, hc.holoConsoleOpenMillis / 1000F);
    }

    /** Progress of card i, delayed by its stagger. */
    private static float local(float phase, float i, float total, HoloConfig hc) {
        // A card's lag is its order times STAGGER in phase terms: with a 0.5 s open time, order 3
        // lags 0.21.
        float lag = STAGGER * i / openSecOr(hc);
        return Mth.clamp(phase * total - lag, 0, 1);
    }

    /** Ease-out remap of progress over [a, b] to 0..1. */
    private static float seg(float p, float a, float b) {
        float u = Mth.clamp((p - a) / (b - a), 0, 1);
        // Cubic ease-out: halfway through the window, u = 0.5, gives 0.875.
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    private static float[] find(List<float[]> placed, int key) {
        // Returns the first placed entry with that key, or null when the card is absent.
        for (float[] c : placed) if ((int) c[0] == key) return c;
        return null;
    }

    /** Ray/plane hit in console coords: {x right, y down} on the card plane. */
    private static float[] hit(Vec3 eye, Vec3 look, BlockPos o, Direction f, float shelf, float unit) {
        // The card plane passes through the shelf centre with the block's facing as its normal.
        Vec3 n = Vec3.atLowerCornerOf(f.getNormal());
        Vec3 org = Vec3.atLowerCornerOf(o).add(0.5, shelf, 0.5);
        double den = look.dot(n);
        // A view nearly parallel to the plane never meets it, so no focus is possible.
        if (Math.abs(den) < 1e-4) return null;
        double t = org.subtract(eye).dot(n) / den;
        // Accepts only hits in front of the eye and within 32 blocks along the ray.
        if (t <= 0 || t > 32) return null;
        Vec3 h = eye.add(look.scale(t)).subtract(org);
        // Counter-clockwise of facing, the same right axis points() uses, so focus coordinates and
        // map offsets agree.
        Vec3 right = Vec3.atLowerCornerOf(f.getCounterClockWise().getNormal());
        return new float[]{(float) (h.dot(right) / unit), (float) (-h.y / unit)};
    }

    private static void points(Level w, BlockPos o, Direction f, Survey sv) {
        // Clears all three lists first, so each survey fully replaces the last.
        sv.pts.clear(); sv.top.clear(); sv.topN.clear();
        Direction right = f.getCounterClockWise();
        var tally = new HashMap<Item, Integer>();
        for (var s : StorageClient.all()) {
            BlockPos p = s.pos();
            // Keeps storages within 4 blocks on every axis, a 9x9x9 cube around the console.
            if (Math.abs(p.getX() - o.getX()) > 4 || Math.abs(p.getY() - o.getY()) > 4
                    || Math.abs(p.getZ() - o.getZ()) > 4) continue;
            int dx = p.getX() - o.getX(), dz = p.getZ() - o.getZ();
            // rx is the offset along the right axis; fz is the negated offset along facing; height
            // is ignored.
            int rx = dx * right.getStepX() + dz * right.getStepZ();
            int fz = -(dx * f.getStepX() + dz * f.getStepZ());
            sv.pts.add(new int[]{rx, fz, s.kind() == StorageSummary.FURNACE ? 1 : 0});
            for (int i = 0; i < s.ids().length; i++)
                tally.merge(BuiltInRegistries.ITEM.byId(s.ids()[i]), s.counts()[i], Integer::sum);
        }
        var m = new BlockPos.MutableBlockPos();
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                // Height is scanned innermost and the loop breaks at the first crop, so each
                // column adds at most one crop point.
                for (int dy = -4; dy <= 4; dy++) {
                    m.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz);
                    if (!(w.getBlockState(m).getBlock() instanceof CropBlock)) continue;
                    int rx = dx * right.getStepX() + dz * right.getStepZ();
                    int fz = -(dx * f.getStepX() + dz * f.getStepZ());
                    sv.pts.add(new int[]{rx, fz, 2});
                    break;
                }
            }
        // Four most plentiful items.
        tally.entrySet().stream().sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(4).forEach(e -> {
                    sv.top.add(new ItemStack(e.getKey()));
                    sv.topN.add(e.getValue());
                });
    }

    private static String placeName(Survey sv) {
        var rd = sv.rd;
        if (rd == null) return "OUTPOST";
        // Checks run in priority order: smelting or storage gives WORKSHOP, then crops FARM, then
        // livestock RANCH.
        if (rd[HoloSignBlockEntity.CTX_SMELT] != null || rd[HoloSignBlockEntity.CTX_STORAGE] != null) return "WORKSHOP";
        if (rd[HoloSignBlockEntity.CTX_CROP] != null) return "FARM";
        if (rd[HoloSignBlockEntity.CTX_LIVESTOCK] != null) return "RANCH";
        return "OUTPOST";
    }

    /** Builds the card specs from the survey readings; the survey card is always present. */
    private static Map<Integer, HoloCard.Spec> compose(Level w, Survey sv) {
        var out = new LinkedHashMap<Integer, HoloCard.Spec>();
        var rd = sv.rd;
        long tod = w.getDayTime();
        long t = tod % 24000L;
        // Tick 0 of a day is 06:00, so t = 13500 gives 19:30; night covers ticks 13000 to 22999.
        int hh = (int) ((t / 1000 + 6) % 24);
        int mm = (int) (t % 1000 * 60 / 1000);
        boolean night = t >= 13000 && t < 23000;
        int feeds = 0;
        // Counts the non-null readings shown as FEEDS; with no readings it stays 0.
        for (int i = 0; rd != null && i < rd.length; i++) feeds += rd[i] != null ? 1 : 0;
        out.put(K_SURVEY, HoloCard.Spec.of("DAY " + (tod / 24000L), "SURVEY",
                String.format("%02d:%02d", hh, mm), "",
                (night ? "NIGHT" : w.isRaining() ? "RAIN" : "DAYLIGHT") + "   " + feeds + " FEEDS"));
        // Without readings only the survey card exists, so the night alert is not added either.
        if (rd == null) return out;

        var st = rd[HoloSignBlockEntity.CTX_STORAGE];
        if (st != null) {
            // Free slots are d minus c, floored at 0.
            int free = Math.max(0, st.d() - st.c()); // free slots
            out.put(K_STORE, HoloCard.Spec.of(st.b() + " BOXES", "STORAGE",
                    String.valueOf(free), "SLOTS FREE",
                    String.format("%d%% FULL   %s", st.pct(), st.top().isEmpty() ? "" : st.top())));
        }
        var sm = rd[HoloSignBlockEntity.CTX_SMELT];
        if (sm != null)
            out.put(K_SMELT, HoloCard.Spec.of(sm.a() > 0 ? "BURNING" : "IDLE", "SMELTING",
                    String.valueOf(sm.a()), "LIT", String.format("%d FURNACES   FUEL %ds", sm.b(), sm.c())));
        var cr = rd[HoloSignBlockEntity.CTX_CROP];
        if (cr != null)
            out.put(K_CROP, HoloCard.Spec.of(cr.a() > 0 ? "READY" : "", "CROP",
                    String.valueOf(cr.pct()), "%", String.format("%d RIPE OF %d   %d PLOTS", cr.a(), cr.b(), cr.c())));
        var lv = rd[HoloSignBlockEntity.CTX_LIVESTOCK];
        if (lv != null)
            out.put(K_LIVE, HoloCard.Spec.of(lv.top().isEmpty() ? "" : lv.top(), "LIVESTOCK",
                    String.valueOf(lv.a()), "HEAD", String.format("%d BREEDABLE   %d YOUNG", lv.b(), lv.c())));
        var hy = rd[HoloSignBlockEntity.CTX_HYDRO];
        if (hy != null)
            out.put(K_WATER, HoloCard.Spec.of("", "WATER", String.valueOf(hy.d()), "DEEP",
                    String.format("%d SPRINGS   %d FLOWING", hy.a(), hy.b())));
        // The alert card at key 6 sits below the shelf in CARDS and makes render switch the place
        // label to its night colour.
        if (night)
            out.put(K_ALERT, HoloCard.Spec.alert("▲ NIGHT", String.format("%02d:%02d", hh, mm), "",
                    "HOSTILES SPAWN IN THE DARK"));
        return out;
    }
}
