/*
 * Each client tick, a 32-block ray is cast from the player's eye, and an entity hit nearer than
 * the block hit wins; the target is keyed by entity id or packed block position. Once the same key
 * has held for six consecutive ticks, the matching reader builds a Slate of a title plus
 * role-tagged text rows, and renderWorld draws that stored slate as a camera-facing panel.
 * Container contents come from the integrated server, copied on its thread. Losing or changing the
 * target clears the slate at once.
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
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * ASSAY — the live read. While the sight link is on, whatever is under the crosshair is read
 * continuously and a floating readout is drawn in the world next to it.
 *
 * <p>Dwell-confirmation: the readout stays blank until the aim has stayed on the same target for
 * several ticks.
 */
public final class Assay {

    private Assay() {}

    /**
     * Each lines entry is a two-element array {text, role}, where the role is "hot", "ink1",
     * "ink2" or "ice" and is resolved by roleColour. dist feeds ScanStyle.depth to fade the panel.
     */
    private record Slate(Vec3 pos, String title, String[][] lines, double dist) {}

    /**
     * Written by tick and read by renderWorld, which copies it once into a local so one frame
     * draws a single slate even if tick replaces it.
     */
    private static volatile Slate slate;
    /**
     * Key of the previous tick's target and how many consecutive ticks it has held; an empty key
     * means no target.
     */
    private static String lastKey = "";
    private static int dwell;

    /** Called every client tick: aim → classify → after ~6 ticks steady, bake a slate. */
    public static void tick(Minecraft mc) {
        // Resetting all three here means re-enabling the link always starts a fresh dwell.
        if (!SightLink.on() || mc.player == null || mc.level == null) { slate = null; lastKey = ""; dwell = 0; return; }

        Vec3 eye = mc.player.getEyePosition(1f);
        Vec3 dir = mc.player.getViewVector(1f);
        double reach = 32.0;
        Vec3 end = eye.add(dir.scale(reach));

        // OUTLINE shapes with fluids ignored, so the ray passes through water to the block behind
        // it.
        BlockHitResult blockHit = mc.level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));

        // Squared distance, because getEntityHitResult compares squared distances; MAX_VALUE marks
        // a miss.
        double blockDist = blockHit.getType() == HitResult.Type.MISS ? Double.MAX_VALUE
                : eye.distanceToSqr(blockHit.getLocation());
        // Searches the player box swept along the look vector and inflated by 1. The limit is the
        // block hit's squared distance, so entities behind a wall are skipped, or reach squared
        // (1024) when no block was hit.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                mc.player, eye, end,
                mc.player.getBoundingBox().expandTowards(dir.scale(reach)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable() && e != mc.player,
                blockDist == Double.MAX_VALUE ? reach * reach : blockDist);

        final String key;
        final Supplier<Slate> build;
        if (entityHit != null) {
            Entity target = entityHit.getEntity();
            // The "e:" and "b:" prefixes keep an entity id and a packed position with the same
            // number from matching.
            key = "e:" + target.getId();
            // The Supplier defers reading until dwell is reached; after that the slate is rebuilt
            // every tick, so values stay live.
            build = () -> readEntity(mc, target);
        } else if (blockHit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.getBlockPos();
            key = "b:" + pos.asLong();
            build = () -> readBlock(mc, pos, blockHit.getDirection());
        } else {
            lastKey = ""; dwell = 0; slate = null;
            return;
        }

        // Example: aim moves to a new block; the key differs, dwell drops to 0 and becomes 1
        // below, and the first slate appears on the sixth tick on that block.
        if (!key.equals(lastKey)) { lastKey = key; dwell = 0; slate = null; }
        dwell++;
        if (dwell >= 6) slate = build.get();   // ~300ms dwell = steady aim = a real read
    }

    /* ─────────────────────────────  READERS  ───────────────────────────── */

    private static Slate readBlock(Minecraft mc, BlockPos pos, Direction face) {
        Level level = mc.level;
        BlockState state = level.getBlockState(pos);
        List<String[]> rows = new ArrayList<>();

        // Registry path without namespace, uppercased, e.g. "oak_log" becomes "OAK_LOG".
        String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().toUpperCase();

        // A negative destroy speed marks unbreakable blocks.
        float hard = state.getDestroySpeed(level, pos);
        if (hard < 0) {
            rows.add(new String[]{"UNBREAKABLE", "hot"});
        } else {
            rows.add(new String[]{String.format("HARDNESS %.1f", hard), "ink1"});
            if (!mc.player.hasCorrectToolForDrops(state)) rows.add(new String[]{"WRONG TOOL — NO DROP", "hot"});
        }

        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            // Example: a water source reads "SOURCE  LVL 8".
            rows.add(new String[]{(fluid.isSource() ? "SOURCE" : "FLOWING") + "  LVL " + fluid.getAmount(), "ink1"});
        }

        if (state.isSignalSource()) {
            // The direction passed is from the neighbour on the hit face toward this block, so
            // this reads the power output toward the viewer's side.
            int power = state.getSignal(level, pos, face.getOpposite());
            rows.add(new String[]{"SIGNAL " + power + "/15", "ink1"});
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SpawnerBlockEntity spawner) {
            // Null when the spawner has no entity type set, shown as UNSET.
            Entity mob = spawner.getSpawner().getOrCreateDisplayEntity(level, pos);
            rows.add(new String[]{"SPAWNS " + (mob == null ? "UNSET" : mob.getType().getDescription().getString().toUpperCase()), "ink1"});
        } else if (state.getBlock() instanceof AbstractFurnaceBlock) {
            boolean lit = state.hasProperty(AbstractFurnaceBlock.LIT)
                    && state.getValue(AbstractFurnaceBlock.LIT);
            rows.add(new String[]{lit ? "THERMAL ACTIVE" : "COLD", "ink1"});
            // Null outside singleplayer or when the chunk is not loaded server-side.
            Container inv = serverInventory(mc, pos);
            if (inv == null) rows.add(new String[]{"SEALED — NO READ", "ink2"});
            else rows.add(new String[]{String.format("IN %d  FUEL %d  OUT %d",
                    count(inv, 0), count(inv, 1), count(inv, 2)), "ink2"});
        } else if (be instanceof Container) {
            Container inv = serverInventory(mc, pos);
            if (inv == null) {
                rows.add(new String[]{"SEALED — OPEN TO READ", "ink2"});
            } else {
                // Example: two slots holding 64 and 10 give "2 STACKS · 74 ITEMS".
                int stacks = 0, items = 0;
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    if (!s.isEmpty()) { stacks++; items += s.getCount(); }
                }
                rows.add(new String[]{stacks == 0 ? "EMPTY" : stacks + " STACKS · " + items + " ITEMS", "ink2"});
            }
        }

        // Light is sampled from the neighbour on the hit face, since a solid block's own cell
        // reads dark.
        int light = level.getMaxLocalRawBrightness(pos.relative(face));
        rows.add(new String[]{"LIGHT " + light + "   Y " + pos.getY(), "ink2"});
        rows.add(new String[]{biome(level, pos), "ink2"});

        // Anchor 1.2 blocks out from the block centre along the face normal, e.g. the top face of
        // the block at (0,64,0) gives (0.5, 65.7, 0.5).
        Vec3 head = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(1.2f)); // face-out
        // Distance from the block centre to the player's feet position, square-rooted from the
        // squared form.
        return new Slate(head, truncate(name, 22), oneHot(rows), Math.sqrt(pos.distToCenterSqr(mc.player.position())));
    }

    private static Slate readEntity(Minecraft mc, Entity entity) {
        List<String[]> rows = new ArrayList<>();
        String name = entity.getType().getDescription().getString().toUpperCase();

        if (entity instanceof LivingEntity living) {
            rows.add(new String[]{String.format("HP %.0f / %.0f", living.getHealth(), living.getMaxHealth()), "ink1"});
            rows.add(new String[]{"ARMOUR " + living.getArmorValue(), "ink2"});
            if (entity instanceof Mob m && m.getTarget() == mc.player)
                rows.add(new String[]{"TRACKING YOU", "hot"});
        } else {
            rows.add(new String[]{"NO VITALS", "ink2"});
        }

        // The same range is reused as the slate's fade distance.
        float range = entity.distanceTo(mc.player);
        rows.add(new String[]{String.format("RANGE %.1fm", range), "ink2"});

        // Anchor sits 0.35 above mid-height, e.g. 1.25 above the feet for a 1.8-tall mob.
        Vec3 head = entity.position().add(0, entity.getBbHeight() * 0.5f + 0.35f, 0);
        return new Slate(head, truncate(name, 22), oneHot(rows), range);
    }

    /** enforce the one-hot rule: only the first "hot" row keeps its hot style. */
    private static String[][] oneHot(List<String[]> rows) {
        // Mutates the row arrays in place: the first "hot" row keeps its role, and every later one
        // becomes "ink1".
        boolean seen = false;
        for (String[] r : rows) {
            if ("hot".equals(r[1])) { if (seen) r[1] = "ink1"; seen = true; }
        }
        return rows.toArray(new String[0][]);
    }

    private static int count(Container inv, int slot) {
        // Slots past the container's size count as 0 rather than being read.
        return slot < inv.getContainerSize() ? inv.getItem(slot).getCount() : 0;
    }

    private static String biome(Level level, BlockPos pos) {
        // Biomes without a registry key show NO DATA; e.g. "dark_forest" becomes "DARK FOREST".
        return level.getBiome(pos).unwrapKey()
                .map(k -> k.location().getPath().toUpperCase().replace('_', ' '))
                .orElse("NO DATA");
    }

    /** Server-side inventory read — SP integrated server, chunk-gated. null = sealed. */
    private static Container serverInventory(Minecraft mc, BlockPos pos) {
        // submit runs the lambda on the server thread and join blocks the caller until it
        // finishes. The chunk test (block coordinates shifted by 4) avoids reading unloaded
        // chunks, and each stack is copied so no live server stack is returned.
        IntegratedServer srv = mc.getSingleplayerServer();
        if (srv == null || mc.level == null) return null;
        ServerLevel sl = srv.getLevel(mc.level.dimension());
        if (sl == null) return null;
        return srv.submit(() -> {
            if (!sl.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return null;
            if (!(sl.getBlockEntity(pos) instanceof Container c)) return null;
            Container copy = new SimpleContainer(c.getContainerSize());
            for (int i = 0; i < c.getContainerSize(); i++) copy.setItem(i, c.getItem(i).copy());
            return copy;
        }).join();
    }

    private static String truncate(String s, int max) {
        // The result never exceeds max characters including the ellipsis: a 25-character name
        // becomes 21 characters plus "…".
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    /* ─────────────────────────────  DRAW  ───────────────────────────── */

    /** Draws the current slate as a camera-facing panel in world space. */
    public static void renderWorld(WorldRenderContext ctx) {
        Slate s = slate;
        if (s == null || !SightLink.on()) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        Vec3 cam = ctx.camera().getPosition();
        PoseStack pose = ctx.matrixStack();

        float depth = ScanStyle.depth(s.dist());
        float[] ice = HoloTheme.iceF(), hot = HoloTheme.hotF();

        pose.pushPose();
        pose.translate(s.pos().x - cam.x, s.pos().y - cam.y, s.pos().z - cam.z);
        pose.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // 0.01 world units per text pixel; X and Y flipped so the text reads upright
        pose.scale(-0.01f, -0.01f, 0.01f);

        // Panel half-width pads the widest line by 5 on each side. Rows start at y 6 and step 10,
        // plus 5 of padding, e.g. three rows give bottom 41 against top -8.
        int maxW = font.width(s.title());
        for (String[] row : s.lines()) maxW = Math.max(maxW, font.width(row[0]));
        float w = maxW / 2f + 5f, top = -8f, bottom = 6f + s.lines().length * 10f + 5f;

        // background fill
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f m = pose.last().pose();
        float a = 0.52f * depth;
        quad(buf, m, -w, top, w, bottom, 0.02f, 0.05f, 0.08f, a);
        // status rail, faint glow above it, left edge line
        float[] acc = hasHot(s) ? hot : ice;
        quad(buf, m, -w, top, w, top + 1.2f, acc[0], acc[1], acc[2], 0.85f * depth);
        quad(buf, m, -w, top - 0.9f, w, top, acc[0], acc[1], acc[2], 0.22f * depth);
        quad(buf, m, -w, top, -w + 1.1f, bottom, ice[0], ice[1], ice[2], 0.45f * depth);
        // corner brackets — top-right and bottom-left only
        float cl = (bottom - top) * 0.28f, ct = 0.9f, ca = 0.45f * depth;
        quad(buf, m,  w - cl, top,     w,     top + ct,  ice[0], ice[1], ice[2], ca);   // top-right
        quad(buf, m,  w - ct, top,     w,     top + cl,  ice[0], ice[1], ice[2], ca);
        quad(buf, m, -w,     bottom - ct, -w + cl, bottom, ice[0], ice[1], ice[2], ca);  // bottom-left
        quad(buf, m, -w,     bottom - cl, -w + ct, bottom, ice[0], ice[1], ice[2], ca);
        // leader stem below the panel
        quad(buf, m, -0.6f, bottom,   0.6f, bottom + 7f, ice[0], ice[1], ice[2], 0.35f * depth);
        Draw.flush(buf);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // text at full brightness
        int alpha = (int) (0.95f * depth * 255f) << 24;
        font.drawInBatch(s.title(), -maxW / 2f, -5f, alpha | HoloTheme.themeIce(), false, m, ctx.consumers(),
                Font.DisplayMode.NORMAL, 0, 0xF000F0);
        // Rows use the same start of 6 and step of 10 as the bottom computed above; both must
        // change together.
        float y = 6f;
        for (String[] row : s.lines()) {
            int col = alpha | roleColour(row[1]);
            font.drawInBatch(row[0], -maxW / 2f, y, col, false, m, ctx.consumers(),
                    Font.DisplayMode.NORMAL, 0, 0xF000F0);
            y += 10f;
        }
        pose.popPose();
    }

    private static boolean hasHot(Slate s) {
        for (String[] r : s.lines()) if ("hot".equals(r[1])) return true;
        return false;
    }

    private static int roleColour(String role) {
        return switch (role) {
            case "hot"  -> HoloTheme.themeHot();
            case "ice"  -> HoloTheme.themeIce();
            case "ink1" -> HoloTheme.themeInk1();
            // Any unrecognised role falls back to ink2.
            default     -> HoloTheme.themeInk2();
        };
    }

    private static void quad(BufferBuilder b, Matrix4f m, float x1, float y1, float x2, float y2,
                             float r, float g, float bl, float a) {
        // Corners are emitted in the order (x1,y1), (x1,y2), (x2,y2), (x2,y1), at z 0 in panel
        // space.
        b.addVertex(m, x1, y1, 0).setColor(r, g, bl, a);
        b.addVertex(m, x1, y2, 0).setColor(r, g, bl, a);
        b.addVertex(m, x2, y2, 0).setColor(r, g, bl, a);
        b.addVertex(m, x2, y1, 0).setColor(r, g, bl, a);
    }
}
