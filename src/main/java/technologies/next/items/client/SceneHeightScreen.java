/*
 * Lets the player pick the vertical slice and the scale of a scene projector's selection, shows it
 * as an isometric point view, and sends the choice to the server. The constructor samples terrain
 * to fix a preview band of at most 192 layers. render asks SceneClient for that whole band with no
 * refresh, and the key never changes, so moving the slice never starts a new request. Each frame
 * render recomputes the projection (k, ox, oy) and the ruler geometry, and the mouse handlers
 * reuse them. Input is therefore ignored until a blob has been digested. digest caches per-layer
 * counts and heightmaps, and only PROJECT sends the slice.
 */
package technologies.next.items.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import technologies.next.items.HoloOpts;
import technologies.next.items.HoloSceneBlock;
import technologies.next.items.HoloSceneBlockEntity;
import technologies.next.items.SceneBlob;
import technologies.next.items.SceneNet;
import technologies.next.items.SceneSelection;

/**
 * Pick the height slice and scale of a selection and project it, straight from the scene projector block.
 *
 * <p>One request covers {@code preview} (the whole proposed volume, so later Y picks are free); the
 * saved selection is only overwritten by PROJECT.
 */
public class SceneHeightScreen extends Screen {
    final Screen parent;
    final HoloSceneBlockEntity be;
    /** The proposed selection at its preview height: x0..z1 final, ymin..ymax a generous window. */
    final SceneSelection preview;
    /** The slice to apply. */
    int ymin;
    int ymax;
    int scaleIdx;

    /**
     * Which handle is being moved: 0 none, 1 the MAX (ymax) handle, 2 the MIN (ymin) handle.
     */
    private int drag;
    /**
     * Fraction of a block left over from relative drags, so slow mouse motion still adds up to
     * whole steps.
     */
    private float acc;
    /** Live blocks per slice row — rebuilt from the blob, drawn as a bar ruler beside the cut. */
    private int[] hist;
    private int histMax = 1;
    private short[] topIn; // visibility heightmaps at the current slice, rebuilt on change
    private short[] topAll;
    /**
     * The blob that hist and topAll were built from; a different reference triggers a full rebuild
     * in digest.
     */
    private SceneBlob seen;
    /**
     * The slice that topIn was built for; MIN_VALUE never equals a real ymin, so the first digest
     * always builds topIn.
     */
    private int seenMin = Integer.MIN_VALUE;
    private int seenMax = Integer.MIN_VALUE;
    /**
     * Projection scale and screen origin from the last render; mouseClicked uses them to find
     * where the handles were drawn.
     */
    private float k, ox, oy;
    /**
     * Set in render and read by the mouse handlers, so hit tests match the last frame drawn.
     */
    private int rulerX;
    private int rulerT;
    private int rulerB;

    static final int PANEL = 180;

    public SceneHeightScreen(Screen parent, HoloSceneBlockEntity be, SceneSelection sel, boolean keepY) {
        super(Component.literal("SCENE PROJECTOR — HEIGHT"));
        this.parent = parent;
        this.be = be;
        this.scaleIdx = sel.scaleIdx();
        // The preview volume is the sampled terrain band extended up and down, so the drawer
        // can still move the cut later.
        Level w = Minecraft.getInstance().level;
        // Without a loaded level, the band falls back to fixed build limits of -64 and 319.
        int bottom = w == null ? -64 : w.getMinBuildHeight();
        int top = w == null ? 319 : w.getMaxBuildHeight() - 1;
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        if (w != null) {
            TerrainSource.Cursor cur = new TerrainSource.Cursor(w);
            TerrainSource.Col col = new TerrainSource.Col();
            // Columns are sampled every 4 blocks on each axis, so a 64×64 area costs 16×16
            // samples. Columns reporting MIN_VALUE are left out of lo/hi.
            for (int z = sel.z0(); z <= sel.z1(); z += 4) {
                for (int x = sel.x0(); x <= sel.x1(); x += 4) {
                    TerrainSource.sample(cur, x, z, col, false);
                    if (col.y != Integer.MIN_VALUE) {
                        lo = Math.min(lo, col.y);
                        hi = Math.max(hi, col.y);
                    }
                }
            }
        }
        if (lo == Integer.MAX_VALUE) { // nothing sampled: fall back to a default band
            lo = 40;
            hi = 100;
        }
        // Adds 24 blocks of margin around the sampled band and keeps it at least 32 tall. Example:
        // lo 60, hi 90 gives plo 36 and phi max(114, 68) = 114, clipped to the build height.
        int plo = Math.max(bottom, lo - 24);
        int phi = Math.min(top, Math.max(hi + 24, plo + 32));
        // cap the preview height at 192 layers
        phi = Math.min(phi, plo + 192 - 1);
        this.preview = sel.withY(plo, phi);
        if (keepY) {
            // The saved slice is clamped into the preview band, and ymax is kept at or above ymin.
            this.ymin = Math.max(plo, Math.min(phi, sel.ymin()));
            this.ymax = Math.max(ymin, Math.min(phi, sel.ymax()));
        } else {
            // The default slice reaches 8 below the lowest sample and 16 above the highest: lo 60
            // and hi 90 give 52..106.
            this.ymin = Math.max(plo, lo - 8);
            this.ymax = Math.min(phi, hi + 16);
        }
    }

    @Override
    protected void init() {
        int x = width - PANEL - 8;
        int y = height - 28;
        addRenderableWidget(Button.builder(Component.literal("◀ AREA"), b -> minecraft.setScreen(parent))
                .bounds(x, y, 56, 20).build());
        addRenderableWidget(Button.builder(Component.literal("PROJECT"), b -> project())
                .bounds(x + 60, y, 112, 20).build());
        // Scale buttons sit in a row 43 px apart above the AREA/PROJECT row. Pressing one only
        // changes scaleIdx, which takes effect on PROJECT.
        for (int i = 0; i < SceneSelection.SCALES.length; i++) {
            final int idx = i;
            addRenderableWidget(Button.builder(Component.literal("1:" + SceneSelection.SCALES[i]), b -> scaleIdx = idx)
                    .bounds(x + i * 43, y - 26, 41, 20).build());
        }
    }

    /**
     * The sent selection keeps the preview's x/z extent and replaces Y and scale with the picked
     * values. The screen closes even when the server has no channel for it.
     */
    private void project() {
        if (ClientPlayNetworking.canSend(SceneNet.Set.ID)) {
            ClientPlayNetworking.send(new SceneNet.Set(be.getBlockPos(), preview.withY(ymin, ymax).withScale(scaleIdx)));
        }
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open, so in single-player the preview request
        // can still be served.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics ctx, int mx, int my, float delta) {
        // Replaces the default background with a flat, nearly opaque dark fill.
        ctx.fill(0, 0, width, height, 0xE0050A0E);
    }

    /**
     * Per-layer live counts and the two visibility heightmaps — everything supplied here is read
     * in O(1) in the draw loop and rebuilt only when the blob or min/max changes.
     */
    private void digest(SceneBlob b) {
        // A new blob rebuilds the per-layer live counts and the unsliced heightmap. histMax starts
        // at 1 so the ruler's bar division never divides by zero.
        if (b != seen) {
            seen = b;
            hist = new int[b.sy];
            histMax = 1;
            for (int y = 0; y < b.sy; y++) {
                int n = 0;
                for (int z = 0; z < b.sz; z++) {
                    for (int x = 0; x < b.sx; x++) n += b.cells[b.idx(x, y, z)] != 0 ? 1 : 0;
                }
                hist[y] = n;
                histMax = Math.max(histMax, n);
            }
            topAll = new short[b.sx * b.sz];
            for (int z = 0; z < b.sz; z++) {
                for (int x = 0; x < b.sx; x++) topAll[z * b.sx + x] = top(b, x, z, b.sy - 1, 0);
            }
            // Resetting seenMin makes the check below rebuild topIn against the new blob as well.
            seenMin = Integer.MIN_VALUE; // force topIn refresh
        }
        if (seenMin != ymin || seenMax != ymax) {
            seenMin = ymin;
            seenMax = ymax;
            topIn = new short[b.sx * b.sz];
            // Slice bounds are turned into blob-relative layer indices and clamped to 0..sy-1, so
            // a slice reaching past the blob still scans valid layers.
            int hi = ymax - b.ymin;
            int lo = ymin - b.ymin;
            for (int z = 0; z < b.sz; z++) {
                for (int x = 0; x < b.sx; x++) {
                    topIn[z * b.sx + x] = top(b, x, z, Math.min(b.sy - 1, hi), Math.max(0, lo));
                }
            }
        }
    }

    /**
     * Scans one column downward from layer from to layer to and returns the first non-empty layer,
     * or -1 when every cell in that range is empty.
     */
    private static short top(SceneBlob b, int x, int z, int from, int to) {
        for (int y = from; y >= to; y--) {
            if (b.cells[b.idx(x, y, z)] != 0) return (short) y;
        }
        return -1;
    }

    /**
     * Isometric projection: each step in x moves right by k·0.866 and down by k·0.5, z mirrors
     * that to the left, and y lifts the point by k.
     */
    private float isoX(float x, float z) {
        return ox + (x - z) * k * 0.866f;
    }

    private float isoY(float x, float y, float z) {
        return oy + (x + z) * k * 0.5f - y * k;
    }

    @Override
    public void render(GuiGraphics ctx, int mx, int my, float delta) {
        super.render(ctx, mx, my, delta);
        // A refresh of 0 means the preview is requested once and kept until disconnect. It is
        // keyed by preview, not by the slice, so dragging costs no traffic.
        SceneClient.Entry e = SceneClient.get(be.getBlockPos(), preview, 0);
        int ice = HoloOpts.M_RGB[be.mono()];

        ctx.drawString(font, "SCENE PROJECTOR  ·  HEIGHT", 8, 8, 0xFFEAF6FF, false);

        int viewH = height - 40;
        rulerX = width - PANEL - 28;
        rulerT = 30;
        rulerB = height - 70;
        int rx = width - PANEL - 8;
        int ry = 24;
        int sx = preview.sx();
        int sz = preview.sz();
        int sy = preview.sy();
        // The mount label follows the block's FACING: UP is floor, DOWN is ceiling, anything else
        // is wall. Blocks without the property count as UP.
        net.minecraft.core.Direction lens = be.getBlockState().hasProperty(HoloSceneBlock.FACING)
                ? be.getBlockState().getValue(HoloSceneBlock.FACING)
                : net.minecraft.core.Direction.UP;
        String mount = lens == net.minecraft.core.Direction.UP ? "FLOOR"
                : lens == net.minecraft.core.Direction.DOWN ? "CEILING" : "WALL";

        // Sizes are blocks divided by the scale. Example: 64 blocks at 1:16 show as 4.0.
        float s = SceneSelection.SCALES[scaleIdx];
        ctx.drawString(
                font,
                String.format("Y  %d – %d   (%d layers)", ymin, ymax, ymax - ymin + 1),
                rx,
                ry,
                0xFF7FE6FF,
                false);
        ry += 12;
        ctx.drawString(
                font,
                String.format("SCALE 1:%d   %.1f × %.1f × %.1f m", (int) s, sx / s, sz / s, (ymax - ymin + 1) / s),
                rx,
                ry,
                0xFFEAF6FF,
                false);
        ry += 12;
        ctx.drawString(font, "MOUNT " + mount + " (auto)", rx, ry, 0xFFEAF6FF, false);
        ry += 12;

        SceneBlob b = e.blob;
        // Until the blob arrives, a server note is shown in red or receiving progress in cyan.
        // Returning before digest leaves seen null, so mouse input is ignored.
        if (b == null) {
            String msg = !e.note.isEmpty()
                    ? "PREVIEW  " + e.note
                    : String.format("PREVIEW  RECEIVING  %d%%", Math.round(e.progress() * 100));
            ctx.drawString(font, msg, 16, height / 2, e.note.isEmpty() ? 0xFF7FE6FF : 0xFFFF4848, false);
            return;
        }
        digest(b);
        ctx.drawString(
                font,
                String.format("LIVE %d  DISK %d  UNGEN %d", b.live, b.disk, b.ungen),
                rx,
                ry,
                0xFF8FA6B4,
                false);

        // iso extents of the whole preview volume: the cut keeps its place when Y moves
        float span = (sx + sz) * 0.866f;
        // The fit uses the whole preview box, not the slice, so the view does not rescale while Y
        // moves. For 64×64×80 the span is about 110.8 units and the height 144.
        float tall = (sx + sz) * 0.5f + sy;
        // width left of the ruler's drag zone, less the handles drawn right of the far corner
        int fitW = Math.max(1, rulerX - 40 - 36 - 16);
        // The smaller of the width and height fits wins, then 8% is trimmed as margin. ox centres
        // the diamond horizontally and oy places the box's top within the view.
        k = Math.min(fitW / Math.max(1f, span), viewH / Math.max(1f, tall)) * 0.92f;
        ox = 16 + fitW / 2f - (sx - sz) * 0.866f * k / 2f;
        oy = 24 + (viewH - tall * k) / 2f + sy * k;

        // cutTop is the first layer above the slice and cutBot the first layer in it, both
        // relative to the blob.
        int cutTop = ymax - b.ymin + 1;
        int cutBot = ymin - b.ymin;
        float ir = ((ice >>> 16) & 0xFF) / 255f;
        float ig = ((ice >>> 8) & 0xFF) / 255f;
        float ib = (ice & 0xFF) / 255f;
        float cw = Math.max(1f, k * 0.9f);
        // painter's order back-to-front (sum of x,z ascending) over the top & cut for all cells
        for (int sum = 0; sum <= sx + sz - 2; sum++) {
            for (int x = Math.max(0, sum - sz + 1); x <= Math.min(sx - 1, sum); x++) {
                int z = sum - x;
                int i = z * sx + x;
                int ta = topAll[i];
                // Columns that continue above the slice get a faint dot at their true top, so the
                // cut-away terrain stays visible.
                if (ta >= cutTop) { // top surface, dim
                    float gx = isoX(x + 0.5f, z + 0.5f);
                    float gy = isoY(x + 0.5f, ta + 1, z + 0.5f);
                    ctx.fill((int) gx, (int) gy, (int) gx + 1, (int) gy + 1, 0x557FE6FF);
                }
                int t = topIn[i];
                if (t >= 0) {
                    BlockState st = b.get(x, t, z);
                    // Brightness runs from 0.35 at the slice bottom to 1.0 at its top. Example:
                    // cutBot 0, cutTop 50 and t 49 give h 0.98 and lum about 0.99.
                    float h = (float) (t - cutBot) / Math.max(1, cutTop - cutBot);
                    float lum = 0.35f + 0.65f * h;
                    // Cells lying exactly at the slice top under removed terrain get red and green
                    // raised by 1.3. c8 clamps any result above 255.
                    boolean cut = t == cutTop - 1 && ta >= cutTop;
                    int col =
                            0xFF000000
                                    | c8(ir * lum * (cut ? 1.3f : 1f)) << 16
                                    | c8(ig * lum * (cut ? 1.3f : 1f)) << 8
                                    | c8(ib * lum);
                    // Fluid cells ignore height shading and take a fixed tint weighted toward
                    // blue.
                    if (!st.getFluidState().isEmpty()) col = 0xFF000000 | c8(ir * 0.35f) << 16 | c8(ig * 0.55f) << 8
                            | c8(ib * 0.8f);
                    float cx = isoX(x + 0.5f, z + 0.5f);
                    float cy = isoY(x + 0.5f, t + 1, z + 0.5f);
                    ctx.fill((int) (cx - cw), (int) (cy - cw * 0.5f), (int) (cx + cw), (int) (cy + cw * 0.5f), col);
                }
            }
        }
        // the cut planes, traced along the four edges
        plane(ctx, sx, sz, cutTop, 0xFF7FE6FF);
        // The lower plane is drawn dimmer, so the two cut levels can be told apart.
        plane(ctx, sx, sz, cutBot, 0xFF4F8FA6);

        // height handles beside the far corner
        int hx = (int) isoX(sx, 0) + 6;
        // The handles sit at the slice's top and bottom levels beside the corner (sx, 0).
        // mouseClicked recomputes these same positions from seen.
        int hyTop = (int) isoY(sx, cutTop, 0);
        int hyBot = (int) isoY(sx, cutBot, 0);
        ctx.fill(hx, hyTop - 5, hx + 30, hyTop + 5, drag == 1 ? 0xFF7FE6FF : 0xAA1F4A5A);
        ctx.drawString(font, "MAX", hx + 4, hyTop - 4, 0xFFEAF6FF, false);
        ctx.fill(hx, hyBot - 5, hx + 30, hyBot + 5, drag == 2 ? 0xFF7FE6FF : 0xAA1F4A5A);
        ctx.drawString(font, "MIN", hx + 4, hyBot - 4, 0xFFEAF6FF, false);

        // bar ruler: live blocks per layer, the picked band lit
        ctx.fill(rulerX, rulerT, rulerX + 1, rulerB, 0xFF4F8FA6);
        for (int y = 0; y < sy; y++) {
            int py = rulerY(b.ymin + y);
            // Bar length is the layer's live count scaled so the busiest layer reaches 14 px.
            int len = (int) (14f * hist[y] / histMax);
            boolean in = b.ymin + y >= ymin && b.ymin + y <= ymax;
            ctx.fill(rulerX - len, py, rulerX, py + 1, in ? 0xFF7FE6FF : 0x664F8FA6);
        }
        int pyMax = rulerY(ymax);
        int pyMin = rulerY(ymin);
        ctx.fill(rulerX - 18, pyMax - 1, rulerX + 6, pyMax + 1, 0xFFEAF6FF);
        ctx.fill(rulerX - 18, pyMin - 1, rulerX + 6, pyMin + 1, 0xFFEAF6FF);
        ctx.drawString(font, String.valueOf(ymax), rulerX + 8, pyMax - 4, 0xFFEAF6FF, false);
        ctx.drawString(font, String.valueOf(ymin), rulerX + 8, pyMin - 4, 0xFFEAF6FF, false);
    }

    /**
     * Traces the four edges of the horizontal square at layer y. Samples lie about 3 px apart and
     * every second one is drawn, giving a 2 px dash about every 6 px.
     */
    private void plane(GuiGraphics ctx, int sx, int sz, int y, int col) {
        float[][] c = {{0, 0}, {sx, 0}, {sx, sz}, {0, sz}};
        for (int i = 0; i < 4; i++) {
            float[] a = c[i];
            float[] bb = c[(i + 1) & 3];
            float ax = isoX(a[0], a[1]), ay = isoY(a[0], y, a[1]);
            float bx = isoX(bb[0], bb[1]), by = isoY(bb[0], y, bb[1]);
            int n = (int) (Math.hypot(bx - ax, by - ay) / 3);
            for (int j = 0; j < n; j += 2) { // dashed
                float t = (float) j / n;
                int px = (int) (ax + (bx - ax) * t);
                int py = (int) (ay + (by - ay) * t);
                ctx.fill(px, py, px + 2, py + 1, col);
            }
        }
    }

    /**
     * Linear map from preview.ymin at rulerB to preview.ymax at rulerT. rulerToY is its inverse
     * and rounds to the nearest layer.
     */
    private int rulerY(int worldY) {
        float t = (float) (worldY - preview.ymin()) / Math.max(1, preview.sy() - 1);
        return (int) (rulerB - t * (rulerB - rulerT));
    }

    /**
     * Example: rulerT 30, rulerB 330, preview 36..114 (79 layers). A click at py 180 gives t 0.5
     * and Y 36 + 39 = 75.
     */
    private int rulerToY(double py) {
        double t = (rulerB - py) / Math.max(1.0, rulerB - rulerT);
        return (int) Math.round(preview.ymin() + t * (preview.sy() - 1));
    }

    /**
     * Converts a 0..1 channel to 0..255 and clamps values that shading pushed out of range.
     */
    private static int c8(float v) {
        return Math.max(0, Math.min(255, (int) (v * 255)));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && seen != null) {
            int hx = (int) isoX(preview.sx(), 0) + 6;
            int hyTop = (int) isoY(preview.sx(), ymax - seen.ymin + 1, 0);
            int hyBot = (int) isoY(preview.sx(), ymin - seen.ymin, 0);
            // A handle is hit within its 30 px width and 6 px above or below its centre line. MAX
            // is tested first, so it wins where both overlap.
            if (mx >= hx && mx <= hx + 30 && Math.abs(my - hyTop) <= 6) {
                drag = 1;
                return true;
            }
            if (mx >= hx && mx <= hx + 30 && Math.abs(my - hyBot) <= 6) {
                drag = 2;
                return true;
            }
            if (mx >= rulerX - 20 && mx <= rulerX + 30 && my >= rulerT - 4 && my <= rulerB + 4) {
                int y = rulerToY(my);
                // A ruler click grabs the nearer handle, with ties going to MAX, and moves it to
                // the clicked layer at once.
                drag = Math.abs(y - ymax) <= Math.abs(y - ymin) ? 1 : 2;
                apply(y);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (drag != 0 && seen != null) {
            // Within 40 px left of the ruler, dragging sets Y directly from the pointer. Farther
            // left it moves the grabbed handle relative to its current Y.
            if (mx >= rulerX - 40) {
                apply(rulerToY(my));
            } else {
                int base = drag == 1 ? ymax : ymin; // one block per ~k screen pixels: precise
                // Upward motion raises Y by one layer per k pixels. The 0.5 floor limits this to 2
                // layers per pixel. Example: k 4 and dy -6 add 1.5, apply one step and carry 0.5.
                acc += (float) (-dy / Math.max(0.5f, k));
                int steps = (int) acc;
                if (steps != 0) {
                    acc -= steps;
                    apply(base + steps);
                }
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    private void apply(int y) {
        // The value is clamped to the preview band, and neither handle may pass the other, so ymin
        // ≤ ymax always holds.
        y = Math.max(preview.ymin(), Math.min(preview.ymax(), y));
        if (drag == 1) ymax = Math.max(ymin, y);
        else if (drag == 2) ymin = Math.min(ymax, y);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Releasing any button ends the drag.
        drag = 0;
        return super.mouseReleased(mx, my, button);
    }
}
