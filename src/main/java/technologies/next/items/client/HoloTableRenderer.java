package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import technologies.next.items.HoloTableBlockEntity;
import technologies.next.items.ServoArmBlock;

/** Renders a rotating hologram of the terrain around the table: a height-line mesh,
 *  ore columns and nearby living entities, plus a ring and a label on the base.
 *  Scan results are cached per table and refreshed every RESCAN ticks. */
public class HoloTableRenderer implements BlockEntityRenderer<HoloTableBlockEntity> {
    /**
     * A 33 × 33 column footprint means 1089 columns are scanned on every rescan.
     */
    private static final int RADIUS = 16;                // 33×33 footprint
    private static final int SIDE = RADIUS * 2 + 1;
    private static final int VERT_RANGE = 14;
    private static final float SPAN = 2.9f;              // mesh width in blocks
    /**
     * Hologram units per world block are 2.9 / 33 ≈ 0.0879, so the 16-block radius reaches about
     * 1.41 units from the centre.
     */
    private static final float SCALE = SPAN / SIDE;
    /**
     * This is in game ticks, and the terrain scan and the occluder probe are renewed together at
     * this interval.
     */
    private static final int RESCAN = 60;

    /**
     * Column arrays are indexed as (dz + RADIUS) * SIDE + (dx + RADIUS), so the corner at dx = dz
     * = -16 is 0 and the centre column is 544.
     */
    private static final class Scan {
        int[] heights = new int[SIDE * SIDE];   // topmost non-air dy within VERT_RANGE, or MIN_VALUE
        byte[] kind = new byte[SIDE * SIDE];     // 0 ground 1 wood/leaf 2 water 3 lava 4 built
        List<int[]> ores = new ArrayList<>();    // {dx,dy,dz,oreType}
        Blockage clip;                           // occluders inside the hull — scan-time, not per-frame
        long stamp = Long.MIN_VALUE;
    }

    /**
     * The map is keyed by the immutable table position, and render() creates an entry the first
     * time it draws that table.
     */
    private static final Map<BlockPos, Scan> CACHE = new HashMap<>();
    private static final int SERVO_ARM_LEVELS = 2;

    /** Set of solid cells around the table origin, built by probe() once per RESCAN so the
     *  per-frame clip checks don't query block states. Cells are indexed by block offset
     *  from the origin; dy is passed in raw blocks. */
    static final class Blockage {
        private final int r;
        private final int side;
        private final int dy0;
        private final int ny;
        private final boolean[] s;

        /**
         * The box holds side × side × ny flags, so probe(..., 2, 0, 2) gives 5 × 5 × 3 = 75 cells.
         */
        private Blockage(int r, int dy0, int ny) {
            this.r = r; this.side = 2 * r + 1; this.dy0 = dy0; this.ny = ny;
            this.s = new boolean[side * side * ny];
        }

        /**
         * Offsets outside the box are dropped silently, which lets a servo arm below dy0 mark only
         * the levels that fall inside it.
         */
        private void mark(int dx, int dy, int dz) {
            if (dx < -r || dx > r || dz < -r || dz > r || dy < dy0 || dy >= dy0 + ny) return;
            s[((dy - dy0) * side + (dz + r)) * side + (dx + r)] = true;
        }

        /**
         * Horizontal offsets are measured from the block centre, so they round to the nearest
         * cell, while dy is measured from the block bottom and is floored. Anything outside the
         * box reads as open.
         */
        private boolean at(float dx, float dy, float dz) {
            int x = Mth.floor(dx + 0.5f), z = Mth.floor(dz + 0.5f), y = Mth.floor(dy);
            if (x < -r || x > r || z < -r || z > r || y < dy0 || y >= dy0 + ny) return false;
            return s[((y - dy0) * side + (z + r)) * side + (x + r)];
        }

        /** True iff a horizontal ray from the table origin to (dx, dy, dz) passes through a
         *  blocker, the target cell itself included. Callers add the 1.286 mesh lift to dy. */
        boolean shadowed(float dx, float dy, float dz) { return shadowed(0f, 0f, dx, dy, dz); }

        /** Same test with the ray starting at (sx, sz). */
        boolean shadowed(float sx, float sz, float dx, float dy, float dz) {
            float rx = dx - sx, rz = dz - sz;
            float len = Mth.sqrt(rx * rx + rz * rz);
            // A zero-length ray falls back to testing the start cell.
            if (len < 1e-4f) return at(sx, dy, sz);
            // Samples are taken every 0.4 along the ray but never at the start point, so a target
            // nearer than one step is tested only through its own cell.
            for (float t = Blockage.STEP; t < len; t += Blockage.STEP) {
                float f = t / len;
                if (at(sx + rx * f, dy, sz + rz * f)) return true;
            }
            return at(dx, dy, dz);
        }

        /** Distance along the unit vector (ux, uz) from the origin on the given level until a
         *  solid cell blocks it, capped at max. Stepped at STEP, returning one step short of
         *  the hit. */
        float reach(float ux, float uz, float dy, float max) {
            return reach(0f, 0f, ux, uz, dy, max);
        }

        /** Same, with the ray starting at (ox, oz). */
        float reach(float ox, float oz, float ux, float uz, float dy, float max) {
            // If max is below STEP the loop never runs and max is returned unchanged.
            for (float d = STEP; d <= max; d += STEP) {
                // For example, a hit at d = 1.2 returns 0.8, and a hit on the first step returns
                // 0.
                if (at(ox + ux * d, dy, oz + uz * d)) return Math.max(0f, d - STEP);
            }
            return max;
        }

        private static final float STEP = 0.4f;
    }

    /**
     * Marks blockers r cells out and yLo..yHi levels up from o. Cells in unloaded chunks stay
     * open.
     */
    static Blockage probe(Level w, BlockPos o, int r, int yLo, int yHi) {
        Blockage bx = new Blockage(r, yLo, yHi - yLo + 1);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Start two levels below yLo so servo arms standing there still mark the levels above them.
        for (int dy = yLo - 2; dy <= yHi; dy++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    // The table's own column is never marked, so the rays that start in it are not
                    // blocked at their source.
                    if (dx == 0 && dz == 0) continue;
                    p.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz);
                    if (!w.hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
                    BlockState st = w.getBlockState(p);
                    // A servo arm occupies its own cell plus SERVO_ARM_LEVELS above it.
                    if (st.getBlock() instanceof ServoArmBlock) {
                        for (int k = 0; k <= SERVO_ARM_LEVELS; k++) bx.mark(dx, dy + k, dz);
                    } else if (dy >= yLo && st.isSolidRender(w, p)) bx.mark(dx, dy, dz);
                }
            }
        }
        return bx;
    }

    @Override
    public void render(HoloTableBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        Level w = be.getLevel();
        if (mc.player == null || w == null) return;
        BlockPos origin = be.getBlockPos();
        // Beyond 64 blocks nothing is drawn and the cached scan is not refreshed, which matches
        // getViewDistance.
        if (mc.player.blockPosition().distSqr(origin) > 64 * 64) return;

        Scan sc = CACHE.computeIfAbsent(origin.immutable(), k -> new Scan());
        // Math.abs makes a game time that has fallen below the stamp count as stale too.
        if (Math.abs(w.getGameTime() - sc.stamp) >= RESCAN) {
            scan(w, origin, sc);
            // r = 2 and levels 0..2 cover the hologram's reach: after rotation its points lie at
            // most about 1.99 blocks out (√2 × 1.41), and between about 0.40 and 2.17 blocks up
            // (1.286 ± 14 × 0.0879 × 0.72).
            sc.clip = probe(w, origin, 2, 0, 2);
            sc.stamp = w.getGameTime();
        }

        // The hologram turns 0.3 degrees per tick, one full turn per 1200 ticks. It is driven by
        // the player's tick count, so every table spins in step.
        float angle = (mc.player.tickCount + tickDelta) * 0.3f;
        // Mesh rotation; cs/sn rotate clip lookups back into world space.
        float rx = angle * Mth.DEG_TO_RAD, cs = Mth.cos(rx), sn = Mth.sin(rx);

        int ice = HoloTheme.themeIce();
        int hot = HoloTheme.themeHot();

        ms.pushPose();
        ms.translate(0.5, 0.3, 0.5);
        // Flat geometry is seen from both sides, so culling is off.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // With QUADS every four vertices form one quad, so each helper below adds vertices in
        // fours.
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();

        // Base ring, 24 tick marks (heavier every 90°) and a sweep marker following the spin.
        flatRing(b, m, 1.6240001f, 1.6675f, 72, 0f, ice, 0.55f);
        for (int i = 0; i < 24; i++) {
            boolean card = i % 6 == 0;
            // Every sixth mark (0°, 90°, 180°, 270°) is wider, 2.6° against 1.4°, and starts
            // further in.
            flatArc(b, m, card ? 1.4645f : 1.5225f, 1.595f, i * 15f, i * 15f + (card ? 2.6f : 1.4f), ice, card ? 0.55f : 0.24f);
        }
        flatArc(b, m, 1.4355f, 1.6182002f, angle - 0.9f, angle + 0.9f, ice, 0.72f);

        // Height of the rotating hologram above the base.
        float base = 0.98600006f;

        // The mast is drawn before the rotation is pushed, so it rises straight from the base to
        // the hologram plane.
        column(b, m, 0f, 0f, 0f, base, ice, 0.10f, 0.1595f);        // central mast
        Draw.flush(b);
        ms.pushPose();
        // The 0.3 outer translate plus base 0.986 puts the hologram plane 1.286 blocks above the
        // table bottom, which is the lift cut() adds.
        ms.translate(0f, base, 0f);
        ms.mulPose(Axis.YP.rotationDegrees(angle));
        m = ms.last().pose();
        b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        mesh(b, m, sc, ice, hot, cs, sn);
        entities(b, m, mc, be.getBlockPos(), ice, hot, mc.player.tickCount + tickDelta, sc.clip, cs, sn);
        oreColumns(b, m, sc, cs, sn);
        Draw.flush(b);
        ms.popPose();
        // Restores the cull and blend state changed above before the text is drawn.
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // Billboarded label above the table.
        Font tr = mc.font;
        ms.pushPose();
        ms.translate(0f, 2.3200002f, 0f);
        ms.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Negative x and y make the text read upright and left to right, and 0.01 makes one font
        // pixel a hundredth of a block.
        ms.scale(-0.010f, -0.010f, 0.010f);
        String head = "TERRAIN SCAN · R" + RADIUS;
        // The text is centred on x, and 0xF000F0 is full-bright light so the label ignores world
        // lighting.
        tr.drawInBatch(head, -tr.width(head) / 2f, 0, 0xFFFFFFFF, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        // The ore count never exceeds 220, the scan cap. The second figure is the 33 × 33 = 1089
        // scanned columns, not a volume.
        String sub = String.format("%d ORE · %d M³", sc.ores.size(), SIDE * SIDE);
        tr.drawInBatch(sub, -tr.width(sub) / 2f, 11, 0xC08FB4C2, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        ms.popPose();
        ms.popPose();
    }

    /**
     * Walks each column top down from dy = 14 to -14: the first non-air block sets the height and
     * kind, and every block below it is still checked for ores.
     */
    private static void scan(Level w, BlockPos o, Scan sc) {
        sc.ores.clear();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dz = -RADIUS; dz <= RADIUS; dz++)
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                int idx = (dz + RADIUS) * SIDE + (dx + RADIUS);
                // kind is not reset here, because it is only read where a height is set.
                sc.heights[idx] = Integer.MIN_VALUE;
                for (int dy = VERT_RANGE; dy >= -VERT_RANGE; dy--) {
                    p.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz);
                    // The chunk is the same for the whole column, so an unloaded chunk leaves the
                    // column empty at MIN_VALUE.
                    if (!w.hasChunk(p.getX() >> 4, p.getZ() >> 4)) break;   // stop at unloaded chunks
                    BlockState st = w.getBlockState(p);
                    if (st.isAir()) continue;
                    if (sc.heights[idx] == Integer.MIN_VALUE) {
                        sc.heights[idx] = dy;
                        sc.kind[idx] = kindOf(st);
                    }
                    int ore = oreOf(st);
                    // Columns are visited by dz then dx, so once 220 ores are stored the later
                    // rows report none.
                    if (ore >= 0 && sc.ores.size() < 220) sc.ores.add(new int[]{dx, dy, dz, ore});
                }
            }
    }

    /**
     * Only a light-emitting source fluid counts as lava (3); any other fluid, including
     * waterlogged blocks, is water (2). The name tests run in order, so mossy_cobblestone becomes
     * foliage through "moss" before "cobble" can make it built.
     */
    private static byte kindOf(BlockState st) {
        if (!st.getFluidState().isEmpty())
            return st.getFluidState().isSource() && st.getLightEmission() > 0 ? (byte) 3 : (byte) 2;
        String id = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
        if (id.contains("lava")) return 3;
        if (id.contains("leaves") || id.contains("log") || id.contains("grass") || id.contains("moss") || id.contains("foliage")) return 1;
        if (id.contains("planks") || id.contains("brick") || id.contains("cobble") || id.contains("slab") || id.contains("stairs") || id.contains("wool") || id.contains("glass") || id.contains("concrete")) return 4;
        return 0;
    }

    /**
     * The specific names are tested before the general "_ore", so deepslate_diamond_ore is 0 and
     * nether_gold_ore is 2. The result indexes the four colours in oreColumns, so it must stay
     * within -1..3.
     */
    private static int oreOf(BlockState st) {
        String id = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
        if (id.contains("diamond_ore")) return 0;
        if (id.contains("ancient_debris")) return 1;
        if (id.contains("gold_ore") || id.contains("emerald_ore")) return 2;
        if (id.contains("_ore")) return 3;
        return -1;
    }

    /** Whether a point of the rotated hologram lies behind a solid cell of the scan-time
     *  Blockage, seen from the table centre. */
    private static boolean cut(Blockage cl, float cs, float sn, float rx, float ry, float rz) {
        // This inverts the mesh rotation: a local point (x, z) becomes world offsets (x·cos +
        // z·sin, -x·sin + z·cos).
        return cl != null && cl.shadowed(rx * cs + rz * sn, 1.286f + ry, -rx * sn + rz * cs);
    }

    /** Topographic mesh: links every scanned column to its +x and +z neighbours. */
    private static void mesh(BufferBuilder b, Matrix4f m, Scan sc, int ice, int hot, float cs, float sn) {
        // Only +x and +z links are made, so each shared edge is drawn once and nothing reaches
        // past the border.
        for (int dz = -RADIUS; dz <= RADIUS; dz++)
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                int i = (dz + RADIUS) * SIDE + (dx + RADIUS);
                if (sc.heights[i] == Integer.MIN_VALUE) continue;
                if (dx < RADIUS) link(b, m, sc, i, i + 1, dx, dz, dx + 1, dz, ice, hot, cs, sn);
                if (dz < RADIUS) link(b, m, sc, i, i + SIDE, dx, dz, dx, dz + 1, ice, hot, cs, sn);
            }
    }

    /** One terrain rib between two neighbouring columns, drawn as a flat ribbon quad.
     *  Steeper ribs are brighter; steps over 6 blocks are skipped. */
    private static void link(BufferBuilder b, Matrix4f m, Scan sc, int i0, int i1, int x0, int z0, int x1, int z1,
                             int ice, int hot, float cs, float sn) {
        if (sc.heights[i1] == Integer.MIN_VALUE) return;
        int dh = Math.abs(sc.heights[i0] - sc.heights[i1]);
        if (dh > 6) return;                                  // cliffsides break the topo read
        float[] c = tint(sc.kind[i0], sc.heights[i0], ice, hot);
        // A flat rib (dh = 0) keeps 42% of the tint alpha, dh = 2 gives about 95%, and a step of 3
        // or more gives the full value.
        float a = c[3] * (0.42f + 0.58f * Math.min(1f, dh / 2.2f));
        float w = 0.014060606f;
        // Heights are squashed to 0.72 of the horizontal scale.
        float ax = x0 * SCALE, ay = sc.heights[i0] * SCALE * 0.72f, az = z0 * SCALE;
        float bx = x1 * SCALE, by = sc.heights[i1] * SCALE * 0.72f, bz = z1 * SCALE;
        // A rib is dropped whole if either of its ends is occluded.
        if (cut(sc.clip, cs, sn, ax, ay, az) || cut(sc.clip, cs, sn, bx, by, bz)) return;
        // This is the half-width offset across the rib in the horizontal plane: a +x rib spreads
        // along z, and a +z rib along x.
        float nx = (z1 - z0) * w, nz = -(x1 - x0) * w;
        b.addVertex(m, ax - nx, ay, az - nz).setColor(c[0], c[1], c[2], a);
        b.addVertex(m, ax + nx, ay, az + nz).setColor(c[0], c[1], c[2], a);
        b.addVertex(m, bx + nx, by, bz + nz).setColor(c[0], c[1], c[2], a);
        b.addVertex(m, bx - nx, by, bz - nz).setColor(c[0], c[1], c[2], a);
    }

    /** Colour of a column by surface kind and height as {r, g, b, alpha}: ground dims with
     *  depth, water is a faint blue, lava takes the theme's hot colour, built blocks are white. */
    private static float[] tint(byte kind, int h, int ice, int hot) {
        float r = ((ice >>> 16) & 0xFF) / 255f, g = ((ice >>> 8) & 0xFF) / 255f, bl = (ice & 0xFF) / 255f;
        // Maps h from -14..14 onto 0..1, so at h = 0 ground is scaled by 0.775 with alpha 0.49.
        float lift = Mth.clamp((h + VERT_RANGE) / (float) (2 * VERT_RANGE), 0f, 1f);
        // Ground (0) and foliage (1) fall through to the height shading below.
        switch (kind) {
            case 2:                                      // water: a faint blue line
                r *= 0.35f; g *= 0.6f; bl = Math.min(1f, bl * 1.2f);
                return new float[]{r, g, bl, 0.3f};
            case 3:                                      // lava: the theme's hot color
                return new float[]{((hot >>> 16) & 0xFF) / 255f, ((hot >>> 8) & 0xFF) / 255f, (hot & 0xFF) / 255f, 0.85f};
            case 4:
                return new float[]{0.92f, 0.96f, 1f, 0.72f};   // built: ghost white
            case 1: r *= 0.55f; g = Math.min(1f, g * 1.15f); bl *= 0.75f; break;   // foliage: greener
        }
        float k = 0.55f + 0.45f * lift;                  // low ground dim, peaks full
        return new float[]{r * k, g * k, bl * k, 0.34f + 0.30f * lift};
    }

    /** Living entities near the table as columns: monsters pulse in the hot colour,
     *  players are white, the rest use the ice colour. */
    private static void entities(BufferBuilder b, Matrix4f m, Minecraft mc, BlockPos o, int ice, int hot, float ticks, Blockage clip, float cs, float sn) {
        if (mc.level == null) return;
        // The query box is a 33-block cube around the table, vertical extent included.
        List<Entity> list = mc.level.getEntities((Entity) null,
            new AABB(o).inflate(RADIUS),
            e -> e.isAlive());
        int n = 0;
        for (Entity e : list) {
            // n counts every entity, living or not, so only the first 49 in the list are
            // considered.
            if (n++ > 48 || !(e instanceof LivingEntity)) continue;   // base cost bounded even in a stampede
            // Offsets are taken from the block centre, matching the mesh, where column dx sits at
            // dx × SCALE.
            float ex = (float) (e.getX() - o.getX() - 0.5) * SCALE;
            float ez = (float) (e.getZ() - o.getZ() - 0.5) * SCALE;
            // Uses the entity's feet, with the same 0.72 height squash as the mesh.
            float hy = (float) (e.getY() - o.getY()) * SCALE * 0.72f;
            if (cut(clip, cs, sn, ex, hy, ez)) continue;
            boolean foe = e instanceof Monster;
            boolean man = e instanceof Player;
            int c = foe ? hot : (man ? 0xFFFFFFFF : ice);
            // Alpha pulses between 8% and 80% with a period of about 21 ticks (2π / 0.3).
            float a = foe ? 0.8f * (0.55f + 0.45f * Mth.sin(ticks * 0.3f)) : 0.45f;
            column(b, m, ex, hy, ez, SCALE * (foe ? 5.5f : 3.6f), c, a, 0.02636364f);
        }
    }

    /** Each found ore as a short column; common ores are dimmer. */
    private static void oreColumns(BufferBuilder b, Matrix4f m, Scan sc, float cs, float sn) {
        // The array is indexed by oreOf's type. The values are RGB only, since column reads no
        // alpha byte.
        int[] c = {0x7FF7E4, 0xC08CFF, 0xFFD24A, 0x9FB6C2};   // diamond / debris / gold & emerald / other ores
        for (int[] o : sc.ores) {
            float ox = o[0] * SCALE, oy = o[1] * SCALE * 0.72f, oz = o[2] * SCALE;
            if (cut(sc.clip, cs, sn, ox, oy, oz)) continue;
            int type = o[3];
            column(b, m, ox, oy, oz, 0.13181819f, c[type], type == 3 ? 0.3f : 0.75f, 0.022848485f);
        }
    }

    /** Two crossed quads rising from (x, y, z) by hgt, fading to transparent at the top. */
    private static void column(BufferBuilder b, Matrix4f m, float x, float y, float z, float hgt, int argb, float a, float w) {
        // Only the low 24 bits are used; alpha comes from a.
        float r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, bl = (argb & 0xFF) / 255f;
        for (int k = 0; k < 2; k++) {
            float ux = k == 0 ? w : 0f, uz = k == 0 ? 0f : w;   // the two perpendicular faces
            b.addVertex(m, x - ux, y, z - uz).setColor(r, g, bl, a);
            b.addVertex(m, x + ux, y, z + uz).setColor(r, g, bl, a);
            // The top vertices carry alpha 0, which gives the upward fade.
            b.addVertex(m, x + ux, y + hgt, z + uz).setColor(r, g, bl, 0f);
            b.addVertex(m, x - ux, y + hgt, z - uz).setColor(r, g, bl, 0f);
        }
    }

    /** Full flat ring at height y, split into segs quads. */
    private static void flatRing(BufferBuilder b, Matrix4f m, float rIn, float rOut, int segs, float y, int argb, float a) {
        flatArcSeg(b, m, rIn, rOut, 0f, 360f, segs, y, argb, a);
    }

    private static void flatArc(BufferBuilder b, Matrix4f m, float rIn, float rOut, float d0, float d1, int argb, float a) {
        flatArcSeg(b, m, rIn, rOut, d0, d1, 3, 0f, argb, a);
    }

    /**
     * 0° points along +z, with x = sin and z = cos. Each segment spans step degrees, so the
     * 72-segment ring uses 5° per segment.
     */
    private static void flatArcSeg(BufferBuilder b, Matrix4f m, float rIn, float rOut, float d0, float d1, int segs, float y, int argb, float a) {
        float r = ((argb >>> 16) & 0xFF) / 255f, g = ((argb >>> 8) & 0xFF) / 255f, bl = (argb & 0xFF) / 255f;
        float step = (d1 - d0) / segs;
        for (int i = 0; i < segs; i++) {
            float a0 = (d0 + step * i) * Mth.DEG_TO_RAD, a1 = a0 + step * Mth.DEG_TO_RAD;
            float s0 = Mth.sin(a0), c0 = Mth.cos(a0), s1 = Mth.sin(a1), c1 = Mth.cos(a1);
            b.addVertex(m, s0 * rIn, y, c0 * rIn).setColor(r, g, bl, a);
            b.addVertex(m, s0 * rOut, y, c0 * rOut).setColor(r, g, bl, a);
            b.addVertex(m, s1 * rOut, y, c1 * rOut).setColor(r, g, bl, a);
            b.addVertex(m, s1 * rIn, y, c1 * rIn).setColor(r, g, bl, a);
        }
    }

    /**
     * The ring reaches 1.67 blocks out and the label 2.32 up, past the block itself, so drawing
     * continues while the block is out of view.
     */
    @Override
    public boolean shouldRenderOffScreen(HoloTableBlockEntity be) { return true; }

    /**
     * This matches the 64-block cutoff in render().
     */
    public int getViewDistance() { return 64; }
}
