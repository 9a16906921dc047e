package technologies.next.items.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

import technologies.next.items.RoomProjectorBlock;
import technologies.next.items.RoomProjectorBlockEntity;
import technologies.next.items.StorageSummary;

import static technologies.next.items.RoomProjectorBlockEntity.*;

/**
 * Projects a miniature plan of the room around a {@link RoomProjectorBlock} out of its lens: the floor
 * field as a height-line mesh, the room outline, feature pillars (light, door, ore, storage, smelt) and
 * hostile mobs in the hot colour, with a billboarded read-out of the room size, counts and stored items.
 * <p>
 * The block scan runs on {@link Async#pool()} against the client level whenever the block entity lets a
 * scan be claimed (at most every {@link RoomProjectorBlockEntity#RESCAN} ticks); hostiles and the stock
 * total are gathered on the render thread at claim time, since entity lists and {@link StorageClient}
 * are not safe to read elsewhere. Nothing is drawn or scanned while the projector is off.
 */
public class RoomProjectorRenderer implements BlockEntityRenderer<RoomProjectorBlockEntity> {
    private static final float SPAN = 1.75f;             // plan width in blocks
    private static final float S = SPAN / N;             // blocks of plan per world block
    private static final float LIFT = 1.1f;              // lens to plan centre, along the lens direction
    private static final float LENS = 2f / 16f;          // lens face behind the block centre (see the block shapes)
    private static final float RIB = 0.009f;             // half-width of a mesh rib
    private static final int VIEW = 48;

    /** Kind colours, indexed by K_LIGHT..K_SMELT; hostiles take the theme's hot colour. */
    private static int kindColor(int k) {
        return switch (k) {
            case K_LIGHT -> HoloTheme.themeInk1();
            case K_DOOR -> HoloTheme.themeIce();
            case K_ORE -> 0xFFD24A;
            case K_STORAGE -> HoloTheme.themeInk2();
            default -> HoloTheme.themeHot();
        };
    }

    @Override
    public void render(RoomProjectorBlockEntity be, float tickDelta, PoseStack ms, MultiBufferSource vcp, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        Level w = be.getLevel();
        if (!be.isProjecting() || mc.player == null || w == null) return;   // off: no scan, no projection
        BlockPos origin = be.getBlockPos();
        if (mc.player.blockPosition().distSqr(origin) > VIEW * VIEW) return;

        if (be.claimScan(w.getGameTime())) startScan(be, w, origin.immutable());

        float[] floor = be.floorField();
        float[] room = be.room();
        if (floor == null || room == null) return;                         // first scan still in flight
        List<int[]> pillars = be.pillars();
        List<int[]> hostiles = be.hostiles();
        int[] counts = be.counts();
        float f0 = room[4];                                                // floor level: plan y = 0

        Direction d = RoomProjectorBlock.getDirection(be.getBlockState());
        float lx = 0.5f - d.getStepX() * LENS, ly = 0.5f - d.getStepY() * LENS, lz = 0.5f - d.getStepZ() * LENS;
        float ticks = mc.player.tickCount + tickDelta;
        int ice = HoloTheme.themeIce(), hot = HoloTheme.themeHot();

        ms.pushPose();
        ms.translate(lx + d.getStepX() * LIFT, ly + d.getStepY() * LIFT, lz + d.getStepZ() * LIFT);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = ms.last().pose();

        // Room outline at floor level, corner posts and a top frame when a ceiling was found.
        float x0 = (room[0] - 0.5f) * S, z0 = (room[1] - 0.5f) * S, x1 = (room[2] + 0.5f) * S, z1 = (room[3] + 0.5f) * S;
        float top = Float.isNaN(room[5]) ? 0f : (room[5] - f0) * S;
        for (float y : top > 0f ? new float[]{0f, top} : new float[]{0f}) {
            bar(b, m, x0, y, z0, x1, y, z0, ice, 0.7f);
            bar(b, m, x0, y, z1, x1, y, z1, ice, 0.7f);
            bar(b, m, x0, y, z0, x0, y, z1, ice, 0.7f);
            bar(b, m, x1, y, z0, x1, y, z1, ice, 0.7f);
        }
        if (top > 0f) for (float[] c : new float[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}})
            bar(b, m, c[0], 0f, c[1], c[0], top, c[1], ice, 0.45f);

        // Beam: four fading ribs from the lens to the outline's corners.
        float bx = -d.getStepX() * LIFT, by = -d.getStepY() * LIFT, bz = -d.getStepZ() * LIFT;
        for (float[] c : new float[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}})
            rail(b, m, bx, by, bz, 0.35f, c[0], 0f, c[1], 0.04f, ice);

        mesh(b, m, floor, f0, ice);
        for (int[] p : pillars)
            column(b, m, p[0] * S, (p[1] - f0) * S, p[2] * S, 1.6f * S, kindColor(p[3]), 0.8f, 0.012f);
        float pulse = 0.55f + 0.45f * Mth.sin(ticks * 0.3f);
        for (int[] h : hostiles)
            column(b, m, h[0] * S, (h[1] - f0) * S, h[2] * S, 2.6f * S, hot, 0.85f * pulse, 0.018f);
        Draw.flush(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // Billboarded read-out above the plan.
        Font tr = mc.font;
        ms.pushPose();
        ms.translate(0f, Math.max(top, (UP + 1) * S) + 0.32f, 0f);
        ms.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        ms.scale(-0.010f, -0.010f, 0.010f);
        int wide = (int) (room[2] - room[0]) + 1, deep = (int) (room[3] - room[1]) + 1;
        String[] rows = {
                "ROOM SCAN · R" + R_PROJ,
                String.format("%d×%d · %s · %d M²", wide, deep,
                        Float.isNaN(room[5]) ? "OPEN" : "H" + (int) (room[5] - f0), (int) room[6]),
                String.format("LIGHT %d · DOOR %d · ORE %d", counts[K_LIGHT], counts[K_DOOR], counts[K_ORE]),
                String.format("STORAGE %d · SMELT %d", counts[K_STORAGE], counts[K_SMELT]),
                be.stockItems() >= 0 ? "STOCK " + be.stockItems() + " ITEMS" : null,
                counts[K_HOSTILE] > 0 ? "HOSTILE " + counts[K_HOSTILE] : null};
        int y = 0;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == null) continue;
            int col = i == 0 ? 0xFFFFFFFF : i == 5 ? 0xFF000000 | hot : 0xC08FB4C2;
            tr.drawInBatch(rows[i], -tr.width(rows[i]) / 2f, y, col, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            y += 11;
        }
        ms.popPose();
        ms.popPose();
    }

    // --- scan ---------------------------------------------------------------

    /** Gathers hostiles and stock here (render thread), then sweeps the blocks on the scan executor. The
     *  claim is always released with {@code endScan}. */
    private static void startScan(RoomProjectorBlockEntity be, Level w, BlockPos o) {
        try {
            List<int[]> hs = hostiles(w, o);
            be.putHostiles(hs);
            be.putStock(stock(o));
            int hostileCount = hs.size();
            Async.pool().execute(() -> {
                try {
                    sweep(be, w, o, hostileCount);
                } catch (Throwable ignored) {
                    // a chunk unloaded mid-sweep: keep the prior result
                } finally {
                    be.endScan();
                }
            });
        } catch (Throwable t) {
            be.endScan();
        }
    }

    /** Living hostile mobs in the scan box, nearest first, as block offsets {dx, dy, dz}. */
    private static List<int[]> hostiles(Level w, BlockPos o) {
        AABB box = new AABB(o.getX() - R_PROJ, o.getY() - DOWN, o.getZ() - R_PROJ,
                o.getX() + R_PROJ + 1, o.getY() + UP + 1, o.getZ() + R_PROJ + 1);
        List<Entity> found = new ArrayList<>(w.getEntities((Entity) null, box, e -> e.isAlive() && e instanceof Enemy));
        found.sort(Comparator.comparingDouble(e -> e.blockPosition().distSqr(o)));
        List<int[]> out = new ArrayList<>();
        for (Entity e : found) {
            if (out.size() >= MAX_HOSTILES) break;
            BlockPos p = e.blockPosition();
            out.add(new int[]{p.getX() - o.getX(), p.getY() - o.getY(), p.getZ() - o.getZ()});
        }
        return List.copyOf(out);
    }

    /** Items held by the storage the client has summaries for inside the scan box, or -1 if none. */
    private static int stock(BlockPos o) {
        int items = -1;
        for (StorageSummary s : StorageClient.all()) {
            BlockPos p = s.pos();
            int dy = p.getY() - o.getY();
            if (s.kind() == StorageSummary.FURNACE || Math.abs(p.getX() - o.getX()) > R_PROJ
                    || Math.abs(p.getZ() - o.getZ()) > R_PROJ || dy < -DOWN || dy > UP) continue;
            items = Math.max(items, 0) + s.items();
        }
        return items;
    }

    /** Builds the floor field, feature pillars, room dimensions and tally, and deposits them. */
    private static void sweep(RoomProjectorBlockEntity be, Level w, BlockPos o, int hostileCount) {
        float[] floor = new float[N * N];
        List<int[]> found = new ArrayList<>();
        int[] tally = new int[6];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dz = -R_PROJ; dz <= R_PROJ; dz++)
            for (int dx = -R_PROJ; dx <= R_PROJ; dx++) {
                int i = (dz + R_PROJ) * N + (dx + R_PROJ);
                if (!w.hasChunk((o.getX() + dx) >> 4, (o.getZ() + dz) >> 4)) { floor[i] = Float.NaN; continue; }
                floor[i] = surface(w, o, dx, dz, p);
                for (int dy = -DOWN; dy <= UP; dy++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;          // the projector itself
                    p.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz);
                    BlockState st = w.getBlockState(p);
                    if (st.isAir()) continue;
                    int k = kindOf(w, p, st);
                    if (k < 0) continue;
                    tally[k]++;
                    found.add(new int[]{dx, dy, dz, k});
                }
            }
        tally[K_HOSTILE] = hostileCount;
        found.sort(Comparator.comparingInt(f -> f[0] * f[0] + f[1] * f[1] + f[2] * f[2]));
        List<int[]> pillars = List.copyOf(found.size() > MAX_PILLARS ? found.subList(0, MAX_PILLARS) : found);
        be.putScan(floor, pillars, room(w, o, floor, p), tally);
    }

    /** Surface height of a column relative to the projector's base: below an open cell at the projector's
     *  level, the top of the first solid block down (within DOWN); under a solid cell, the top of the solid
     *  run up (capped at UP + 1). NaN when there is no floor within reach. */
    private static float surface(Level w, BlockPos o, int dx, int dz, BlockPos.MutableBlockPos p) {
        boolean own = dx == 0 && dz == 0;                                 // below the projector's own cell
        int dy = own ? -1 : 0;
        if (!own && solid(w, p.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz))) {
            while (dy <= UP && solid(w, p.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz))) dy++;
            return dy;
        }
        for (; dy >= -DOWN; dy--)
            if (solid(w, p.set(o.getX() + dx, o.getY() + dy, o.getZ() + dz))) return dy + 1;
        return Float.NaN;
    }

    private static boolean solid(Level w, BlockPos p) {
        BlockState st = w.getBlockState(p);
        return !st.isAir() && !st.getCollisionShape(w, p).isEmpty();
    }

    /** The room as {x0, z0, x1, z1, floor, ceiling, area}: bounds (block offsets) of the floor cells
     *  reachable from the projector's column over steps of at most one block, the floor level there, the
     *  first solid cell above the projector (NaN when open to the sky within UP), and the cell count. */
    private static float[] room(Level w, BlockPos o, float[] floor, BlockPos.MutableBlockPos p) {
        int c = R_PROJ * N + R_PROJ;
        float f0 = Float.isNaN(floor[c]) ? 0f : floor[c];
        int x0 = 0, z0 = 0, x1 = 0, z1 = 0, area = 0;
        boolean[] seen = new boolean[N * N];
        ArrayDeque<Integer> open = new ArrayDeque<>();
        seen[c] = true;
        open.add(c);
        while (!open.isEmpty()) {
            int i = open.poll();
            int dx = i % N - R_PROJ, dz = i / N - R_PROJ;
            area++;
            x0 = Math.min(x0, dx); x1 = Math.max(x1, dx); z0 = Math.min(z0, dz); z1 = Math.max(z1, dz);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = dx + d.getStepX(), nz = dz + d.getStepZ();
                if (nx < -R_PROJ || nx > R_PROJ || nz < -R_PROJ || nz > R_PROJ) continue;
                int j = (nz + R_PROJ) * N + (nx + R_PROJ);
                if (seen[j] || Float.isNaN(floor[j]) || Math.abs(floor[j] - f0) > 1f) continue;
                seen[j] = true;
                open.add(j);
            }
        }
        float ceil = Float.NaN;
        for (int dy = 1; dy <= UP; dy++)
            if (solid(w, p.set(o.getX(), o.getY() + dy, o.getZ()))) { ceil = dy; break; }
        return new float[]{x0, z0, x1, z1, f0, ceil, area};
    }

    /** K_ index of a notable block, or -1: containers are storage, furnaces smelt, then doors, ores and
     *  light sources. The upper half of a door and the second half of a double chest are not counted. */
    private static int kindOf(Level w, BlockPos p, BlockState st) {
        if (st.getBlock() instanceof AbstractFurnaceBlock) return K_SMELT;
        if (st.hasBlockEntity() && w.getBlockEntity(p) instanceof Container) {
            if (st.hasProperty(ChestBlock.TYPE) && st.getValue(ChestBlock.TYPE) == ChestType.LEFT) return -1;
            return K_STORAGE;
        }
        String id = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
        if (id.endsWith("door")) return w.getBlockState(p.below()).is(st.getBlock()) ? -1 : K_DOOR;
        if (id.endsWith("_ore") || id.equals("ancient_debris")) return K_ORE;
        if (st.getLightEmission() > 0 && st.getFluidState().isEmpty()) return K_LIGHT;
        return -1;
    }

    // --- primitives ---------------------------------------------------------

    /** Floor field as ribs linking every column to its +x and +z neighbours; raised cells are brighter. */
    private static void mesh(BufferBuilder b, Matrix4f m, float[] floor, float f0, int ice) {
        for (int dz = -R_PROJ; dz <= R_PROJ; dz++)
            for (int dx = -R_PROJ; dx <= R_PROJ; dx++) {
                int i = (dz + R_PROJ) * N + (dx + R_PROJ);
                if (Float.isNaN(floor[i])) continue;
                if (dx < R_PROJ) rib(b, m, floor, f0, i, i + 1, dx, dz, dx + 1, dz, ice);
                if (dz < R_PROJ) rib(b, m, floor, f0, i, i + N, dx, dz, dx, dz + 1, ice);
            }
    }

    private static void rib(BufferBuilder b, Matrix4f m, float[] floor, float f0, int i0, int i1,
                            int x0, int z0, int x1, int z1, int ice) {
        if (Float.isNaN(floor[i1])) return;
        float h0 = floor[i0] - f0, h1 = floor[i1] - f0;
        float raise = Mth.clamp(Math.max(h0, h1) / 2f, 0f, 1f);          // walls and furniture stand out
        float a = 0.28f + 0.5f * raise;
        float r = ((ice >>> 16) & 0xFF) / 255f, g = ((ice >>> 8) & 0xFF) / 255f, bl = (ice & 0xFF) / 255f;
        r += (1f - r) * raise * 0.6f; g += (1f - g) * raise * 0.6f; bl += (1f - bl) * raise * 0.6f;
        float ax = x0 * S, ay = h0 * S, az = z0 * S, bx = x1 * S, by = h1 * S, bz = z1 * S;
        float nx = (z1 - z0) * RIB, nz = -(x1 - x0) * RIB;
        b.addVertex(m, ax - nx, ay, az - nz).setColor(r, g, bl, a);
        b.addVertex(m, ax + nx, ay, az + nz).setColor(r, g, bl, a);
        b.addVertex(m, bx + nx, by, bz + nz).setColor(r, g, bl, a);
        b.addVertex(m, bx - nx, by, bz - nz).setColor(r, g, bl, a);
    }

    /** A thin rail between two points at one alpha. */
    private static void bar(BufferBuilder b, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
                            int rgb, float a) {
        rail(b, m, x0, y0, z0, a, x1, y1, z1, a, rgb);
    }

    /** A thin rail from (x0, y0, z0) at alpha a0 to (x1, y1, z1) at alpha a1: two crossed quads around
     *  the line, so it shows from any side. */
    private static void rail(BufferBuilder b, Matrix4f m, float x0, float y0, float z0, float a0,
                             float x1, float y1, float z1, float a1, int rgb) {
        float r = ((rgb >>> 16) & 0xFF) / 255f, g = ((rgb >>> 8) & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
        float vx = x1 - x0, vy = y1 - y0, vz = z1 - z0;
        float len = Mth.sqrt(vx * vx + vy * vy + vz * vz);
        if (len < 1e-5f) return;
        vx /= len; vy /= len; vz /= len;
        // First side: across the line in the horizontal plane (x for a vertical line); second: v × first.
        float px = -vz, py = 0f, pz = vx;
        float pl = Mth.sqrt(px * px + pz * pz);
        if (pl < 1e-4f) { px = 1f; pz = 0f; pl = 1f; }
        px /= pl; pz /= pl;
        float qx = vy * pz - vz * py, qy = vz * px - vx * pz, qz = vx * py - vy * px;
        float w = RIB * 0.8f;
        for (float[] o : new float[][]{{px * w, py * w, pz * w}, {qx * w, qy * w, qz * w}}) {
            b.addVertex(m, x0 - o[0], y0 - o[1], z0 - o[2]).setColor(r, g, bl, a0);
            b.addVertex(m, x0 + o[0], y0 + o[1], z0 + o[2]).setColor(r, g, bl, a0);
            b.addVertex(m, x1 + o[0], y1 + o[1], z1 + o[2]).setColor(r, g, bl, a1);
            b.addVertex(m, x1 - o[0], y1 - o[1], z1 - o[2]).setColor(r, g, bl, a1);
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

    @Override
    public boolean shouldRenderOffScreen(RoomProjectorBlockEntity be) { return true; }

    @Override
    public int getViewDistance() { return VIEW; }
}
