package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

import technologies.next.items.HoloOpts;
import technologies.next.items.HoloSceneBlock;
import technologies.next.items.HoloSceneBlockEntity;

/**
 * Renders a {@link HoloSceneBlock}'s surroundings as a hologram. A captured scene is
 * handed to {@code SceneProjection}; otherwise the cube around the aim point is swept
 * from the level here, and every filled cell that borders an empty one is drawn with
 * {@code POSITION_COLOR} geometry: category-2 blocks as wire cells, all others as small
 * crossed dots, fading toward the sweep radius and growing with the block's power.
 * The sweep is redone every {@value #POLL} ticks or when the radius or aim offset
 * changes, never per frame.
 */
public class HoloSceneRenderer implements BlockEntityRenderer<HoloSceneBlockEntity> {

    /** Ticks between sweeps. */
    private static final int POLL = 60;
    /** Most quads drawn per frame. */
    private static final int MAX_QUADS = 14000;
    /** World half-size of a dot at unit distance. */
    private static final float DOT = 0.028f;
    /** World half-thickness of a drawn rail. */
    private static final float LINE = 0.012f;
    /** Seconds for a full power fade. */
    private static final float POWER_SEC = 0.52f;

    /**
     * Both maps are static and shared by every renderer, keyed by an immutable copy of the block
     * position.
     */
    private static final Map<BlockPos, Scene> CACHE = new HashMap<>();
    private static final Map<BlockPos, float[]> POWER = new HashMap<>(); // {value, lastNanos}

    public HoloSceneRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public int getViewDistance() {
        return 64;
    }

    @Override
    public boolean shouldRenderOffScreen(HoloSceneBlockEntity blockEntity) {
        return true;
    }

    @Override
    public void render(HoloSceneBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        Level level = be.getLevel();
        if (level == null || mc.player == null) return;
        BlockPos origin = be.getBlockPos();

        float power = power(origin, be.getBlockState().getValue(HoloSceneBlock.LIT));
        // Fade level comes from wall-clock time, not ticks, so it ramps smoothly per frame.
        if (power <= 0.002f) return; // fully powered down: draw nothing

        if (be.scene() != null) {            // captured scenes have their own renderer
            SceneProjection.render(be, power, pose, buffer);
            return;
        }

        int radius = be.radius();
        double far = radius + 28.0;
        if (mc.player.blockPosition().distSqr(origin) > far * far) return;

        Scene s = CACHE.computeIfAbsent(origin.immutable(), pos -> new Scene());
        // Resweep on first use, on a radius or aim change, or after POLL ticks. abs() also forces
        // one if game time jumps backwards.
        if (s.kind == null || s.radius != radius || s.aimX != be.aimX() || s.aimY != be.aimY()
                || s.aimZ != be.aimZ() || Math.abs(level.getGameTime() - s.stamp) >= POLL) {
            sweep(level, origin, be, s, radius);
        }
        if (s.kind == null) return;

        int rgb = HoloOpts.M_RGB[be.mono()];
        // Unpacks 0xRRGGBB, e.g. 0x33CCFF gives 0.2, 0.8, 1.0.
        float cr = ((rgb >>> 16) & 0xFF) / 255f, cg = ((rgb >>> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;
        // player position relative to the drawing origin
        double ex = mc.player.getX() - (origin.getX() + 0.5 + s.aimX);
        double ey = mc.player.getY() - (origin.getY() + 0.5 + s.aimY);
        double ez = mc.player.getZ() - (origin.getZ() + 0.5 + s.aimZ);

        pose.pushPose();
        pose.translate(0.5f + s.aimX, 0.5f + s.aimY, 0.5f + s.aimZ);
        // Scales about the aim point because the translate above came first.
        if (power < 0.999f) pose.scale(power, power, power); // grow from the aim point with power

        Matrix4f mat = pose.last().pose();
        // GL state changed here is reset after the flush. Every early return happens before this
        // point.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);                       // overlapping layers must not occlude
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder builder = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        int size = radius * 2 + 1;
        int quads = 0;
        // Loop order y, z, x walks the grid in memory order. When the quad cap trips, all three
        // loops stop, so the top layers are the ones dropped.
        for (int iy = -radius; iy <= radius && quads < MAX_QUADS; iy++) {
            for (int iz = -radius; iz <= radius && quads < MAX_QUADS; iz++) {
                for (int ix = -radius; ix <= radius && quads < MAX_QUADS; ix++) {
                    byte k = s.kind[idx(ix, iy, iz, radius, size)];
                    if (k == 0) continue;
                    boolean surface = exposed(s, ix, iy, iz, radius, size);
                    if (!surface) continue;                  // hidden volume: never draw the insides
                    float fade = power * fade(ix, iy, iz, radius);
                    if (fade <= 0.02f) continue;             // too faint to draw
                    // Kind 1 (built) draws 16 quads as a wire cell; kind 2 draws 3 quads as a dot.
                    if (k == 1) quads += lineCell(builder, mat, ix, iy, iz, cr, cg, cb, fade);
                    else quads += dotCell(builder, mat, ix, iy, iz, ex, ey, ez, cr, cg, cb, fade);
                }
            }
        }
        Draw.flush(builder);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.popPose();
    }

    // --- evaluation ---------------------------------------------------------

    private static int idx(int ix, int iy, int iz, int R, int size) {
        // Flat index with x fastest, then z, then y. E.g. R=1, size 3, cell (1,-1,0) gives (0*3 +
        // 1)*3 + 2 = 5.
        return ((iy + R) * size + (iz + R)) * size + (ix + R);
    }

    /**
     * True when the cell borders any unfilled cell (or the hull edge) — only surface
     * cells render, so the projection is a hollow hull however dense the capture.
     */
    private static boolean exposed(Scene s, int ix, int iy, int iz, int R, int size) {
        for (Direction d : Direction.values()) {
            int x = ix + d.getStepX(), y = iy + d.getStepY(), z = iz + d.getStepZ();
            // A neighbour outside the cube counts as empty, so the cube's outer faces always show.
            if (x < -R || x > R || y < -R || y > R || z < -R || z > R) return true;
            if (s.kind[idx(x, iy + (y - iy), z, R, size)] == 0) return true;
        }
        return false;
    }

    /** Fades cells out toward the sweep radius. */
    private static float fade(int ix, int iy, int iz, int R) {
        // E.g. R=10: a cell at distance 7 gives d=0.7 and alpha 0.96. Full alpha holds while d ≤
        // 0.6875.
        float d = Mth.sqrt(ix * ix + iy * iy + iz * iz) / R;
        if (d > 1f) return 0f;
        return Mth.clamp((1f - d) * 3.2f, 0f, 1f);      // glow stays up to ~70% of the radius
    }

    // --- primitives ---------------------------------------------------------

    /** The cell's top and bottom edges as rails. */
    private static int lineCell(BufferBuilder builder, Matrix4f mat, int ix, int iy, int iz,
                                float r, float g, float b, float a) {
        float x0 = ix - 0.5f, x1 = ix + 0.5f;
        float y0 = iy - 0.5f, y1 = iy + 0.5f;
        float z0 = iz - 0.5f, z1 = iz + 0.5f;
        int n = 0;
        for (float y : new float[]{y0, y1}) {
            n += bar(builder, mat, x0, y, z0, x1, y, z0, r, g, b, a);
            n += bar(builder, mat, x0, y, z1, x1, y, z1, r, g, b, a);
            n += bar(builder, mat, x0, y, z0, x0, y, z1, r, g, b, a);
            n += bar(builder, mat, x1, y, z0, x1, y, z1, r, g, b, a);
        }
        return n;
    }

    /** A small cross of three axis-aligned quads at the cell centre. */
    private static int dotCell(BufferBuilder builder, Matrix4f mat, int ix, int iy, int iz,
                               double ex, double ey, double ez, float r, float g, float b, float a) {
        // scale with distance so the dot keeps a readable on-screen size
        float depth = (float) Math.sqrt((ix - ex) * (ix - ex) + (iy - ey) * (iy - ey)
                + (iz - ez) * (iz - ez));
        // Half-size grows with distance: depth 8 gives 0.028. The clamp keeps it between 0.0154
        // (depth ≤ 4.4) and 0.0728 (depth ≥ 20.8).
        float s = DOT * Mth.clamp(depth / 8f, 0.55f, 2.6f);
        int n = 0;
        n += quad(builder, mat, ix - s, iy - s, iz, ix + s, iy - s, iz, ix + s, iy + s, iz, ix - s, iy + s, iz, r, g, b, a);
        n += quad(builder, mat, ix, iy - s, iz - s, ix, iy - s, iz + s, ix, iy + s, iz + s, ix, iy + s, iz - s, r, g, b, a);
        n += quad(builder, mat, ix - s, iy, iz - s, ix + s, iy, iz - s, ix + s, iy, iz + s, ix - s, iy, iz + s, r, g, b, a);
        return n;
    }

    /** A thin rail between two points — one wireframe edge. */
    private static int bar(BufferBuilder builder, Matrix4f mat, float x0, float y0, float z0,
                           float x1, float y1, float z1, float r, float g, float b, float a) {
        float w = LINE;
        int n = 0;
        // a vertical quad, plus a crossed horizontal one for level edges, so the rail shows from any angle
        n += quad(builder, mat, x0, y0 - w, z0, x1, y1 - w, z1, x1, y1 + w, z1, x0, y0 + w, z0, r, g, b, a);
        if (Math.abs(y1 - y0) < 1e-4f) {
            n += quad(builder, mat, x0, y0, z0 - w, x1, y1, z1 - w, x1, y1, z1 + w, x0, y0, z0 + w, r, g, b, a);
        }
        return n;
    }

    private static int quad(BufferBuilder builder, Matrix4f mat,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float x2, float y2, float z2, float x3, float y3, float z3,
                            float r, float g, float b, float a) {
        builder.addVertex(mat, x0, y0, z0).setColor(r, g, b, a);
        builder.addVertex(mat, x1, y1, z1).setColor(r, g, b, a);
        builder.addVertex(mat, x2, y2, z2).setColor(r, g, b, a);
        builder.addVertex(mat, x3, y3, z3).setColor(r, g, b, a);
        // Returns the quads it emitted so callers can total them against MAX_QUADS.
        return 1;
    }

    // --- sweep --------------------------------------------------------------

    /** Rebuilds the kind grid: category 2 becomes a wire cell, any other non-empty category a dot. */
    private static void sweep(Level level, BlockPos origin, HoloSceneBlockEntity be, Scene s, int radius) {
        int size = radius * 2 + 1;
        // One byte per cell, size³ in all; radius 32 means 65³ = 274,625 bytes.
        byte[] cells = new byte[size * size * size]; // 0 empty, else cell kind
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int ox = origin.getX() + be.aimX(), oy = origin.getY() + be.aimY(), oz = origin.getZ() + be.aimZ();
        for (int iy = -radius; iy <= radius; iy++) {
            for (int iz = -radius; iz <= radius; iz++) {
                for (int ix = -radius; ix <= radius; ix++) {
                    mp.set(ox + ix, oy + iy, oz + iz);
                    BlockState st = level.getBlockState(mp);
                    if (st.isAir()) continue;
                    byte k = HoloGrade.kindAt(level, mp, st);
                    int c = HoloOpts.category(k);
                    // Water stays 0, so exposed() treats it as open space.
                    if (c != HoloOpts.CAT_WATER) {
                        cells[idx(ix, iy, iz, radius, size)] = (byte) (c == HoloOpts.CAT_BUILT ? 1 : 2);
                    }
                }
            }
        }
        // The grid is swapped in whole after it is fully built.
        s.kind = cells;
        s.radius = radius;
        s.aimX = be.aimX();
        s.aimY = be.aimY();
        s.aimZ = be.aimZ();
        s.stamp = level.getGameTime();
    }

    private static float power(BlockPos origin, boolean on) {
        long now = System.nanoTime();
        // A block seen for the first time starts at its target level, with no fade on load.
        float[] st = POWER.computeIfAbsent(origin.immutable(), pos -> new float[]{on ? 1f : 0f, now});
        float dt = (float) ((now - (long) st[1]) / 1_000_000_000.0);
        st[1] = now;
        // dt is clamped to 0..0.25 s so a stall cannot jump the fade. From 0 to 1 takes 0.52 s.
        float step = Math.min(0.25f, Math.max(0f, dt)) / POWER_SEC;
        st[0] = Mth.clamp(st[0] + (on ? step : -step), 0f, 1f);
        float ease = st[0];
        // Cubic ease-out: an internal 0.5 yields 1 - 0.125 = 0.875.
        return 1f - (1f - ease) * (1f - ease) * (1f - ease);
    }

    /** A swept cube, rebuilt every {@link #POLL} ticks or when the radius or aim changes. */
    private static final class Scene {
        private byte[] kind;
        private int radius, aimX, aimY, aimZ;
        /**
         * kind being null already forces the first sweep; this start value is never used in the
         * age test.
         */
        private long stamp = Long.MIN_VALUE;
    }
}
