package technologies.next.items.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import technologies.next.items.StorageSummary;

/**
 * World-fixed holographic panels, drawn through the card system.
 *
 * <ul>
 *   <li><b>Storage tile</b> on the mapped face of a chest / barrel (from {@link StorageClient}),
 *       gated by distance and facing — three tiers (near · medium · far).</li>
 *   <li><b>Armor gauge</b> floating beside nearby armor stands.</li>
 * </ul>
 *
 * Two passes: all card text first, then every card's geometry in one {@link Geo} batch.
 */
public final class WorldGauges {

    private static final float U = 0.006F; // one gauge unit = 6 mm

    // Palette: near-black glass, ink greys, cyan, red.
    private static final int INK = 0xEEF7FC, INK2 = 0xB9CFDB, INK3 = 0x7F97A5;
    private static final int CYAN = 0x8FD8F2, RED = 0xE0392E, FULL = 0xF000F0;

    private WorldGauges() {}

    /**
     * Draws storage tiles and armor gauges for the current frame; nothing is drawn when both
     * lists come out empty.
     */
    public static void render(WorldRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!StorageClient.visible()) return;     // runtime kill switch
        HoloConfig hc = HoloConfig.get();
        Vec3 cam = ctx.camera().getPosition();
        MultiBufferSource vcp = ctx.consumers();
        PoseStack ms = ctx.matrixStack();
        if (vcp == null || ms == null) return;

        List<Tile> tiles = hc.storageTiles ? tiles(mc, hc, cam) : List.of();
        List<ArmorStand> stands = hc.armorGauges ? stands(mc, hc) : List.of();
        if (tiles.isEmpty() && stands.isEmpty()) return;
        Font tr = mc.font;

        // Pass 1: all card text, per panel.
        for (Tile t : tiles) tile(mc, tr, ms, vcp, cam, t, hc, true);
        for (ArmorStand as : stands) gauge(mc, tr, ms, vcp, cam, as, hc, true);

        // Pass 2: every panel's geometry in one buffered batch.
        Geo.begin();
        for (Tile t : tiles) tile(mc, tr, ms, vcp, cam, t, hc, false);
        for (ArmorStand as : stands) gauge(mc, tr, ms, vcp, cam, as, hc, false);
        Geo.end();
    }

    // ════════════════════════════════ STORAGE TILE ════════════════════════════════

    private record Tile(StorageSummary s, Direction face, Vec3 at, double dist) {}

    private static List<Tile> tiles(Minecraft mc, HoloConfig hc, Vec3 cam) {
        List<Tile> out = new ArrayList<>();
        double far2 = hc.storageFar * hc.storageFar;
        for (StorageSummary s : StorageClient.all()) {
            if (s.face() < 0 || s.kind() == StorageSummary.FURNACE) continue;             // only mapped faces
            Direction f = Direction.from3DDataValue(s.face());
            // Box centre from the mapped primary + the other half's direction for wide chests.
            Vec3 c = Vec3.atCenterOf(s.pos());
            // For a wide chest the centre moves half a block toward the other half, so the card
            // sits across both blocks.
            if (s.wide()) c = c.add(Vec3.atLowerCornerOf(Direction.from3DDataValue(s.other()).getNormal()).scale(0.5));
            // Panel height per kind (kind 0: 0.44, otherwise 0.5), set just proud of the face.
            double yc = s.kind() == StorageSummary.CHEST ? 0.44 : 0.5;
            Vec3 at = new Vec3(c.x, s.pos().getY() + yc, c.z)
                    .add(Vec3.atLowerCornerOf(f.getNormal()).scale(0.545));
            double d2 = at.distanceToSqr(cam);
            if (d2 > far2) continue;
            // Facing gate: only panels on faces looking toward the camera.
            Vec3 toCam = cam.subtract(at);
            // A dot product of zero or less means the camera is behind the face or exactly in its
            // plane, so edge-on panels are skipped too.
            if (toCam.dot(Vec3.atLowerCornerOf(f.getNormal())) <= 0) continue;
            out.add(new Tile(s, f, at, Math.sqrt(d2)));
        }
        out.sort((a, b) -> Double.compare(a.dist(), b.dist()));
        // Sorting nearest first means the storageMaxTiles cap keeps the closest tiles. The
        // returned subList is a view of the sorted list.
        return out.size() > hc.storageMaxTiles ? out.subList(0, hc.storageMaxTiles) : out;
    }

    private static void tile(Minecraft mc, Font tr, PoseStack ms, MultiBufferSource vcp, Vec3 cam, Tile t,
                             HoloConfig hc, boolean textPass) {
        StorageSummary s = t.s();
        // Tier boundaries are inclusive: a tile exactly at storageNear is near, and one exactly at
        // storageMid is medium.
        int tier = t.dist() <= hc.storageNear ? 0 : t.dist() <= hc.storageMid ? 1 : 2;
        // The alpha falls linearly over the last 3 blocks before storageFar; e.g. 1.5 blocks short
        // of it, fade = 0.5.
        float fade = (float) Mth.clamp((hc.storageFar - t.dist()) / 3.0, 0, 1); // last 3 blocks fade out

        ms.pushPose();
        ms.translate(t.at().x - cam.x, t.at().y - cam.y, t.at().z - cam.z);
        ms.mulPose(Axis.YP.rotationDegrees(180 - t.face().toYRot())); // gauge-local +Z → face normal
        HoloCard.enter(ms, U);

        // Card size in gauge units.
        float W = (s.wide() ? 1.78f : 0.86f) / U, H = 120f;
        if (tier == 2) { W = 76.666667f; H = 33.333333f; } // 0.46 x 0.20 blocks
        float x0 = -W / 2f, y0 = -H / 2f, x1 = W / 2f, y1 = H / 2f;

        boolean unopened = s.unopened(), full = s.full(), empty = s.empty();
        // A size of zero or less gives 0% instead of dividing by zero. Otherwise the value is
        // rounded, e.g. 13 of 27 slots gives 48.
        int pct = s.size() <= 0 ? 0 : Math.round(100f * s.fill() / s.size());
        int head = full ? RED : INK; // the number turns red when full
        String big = unopened ? "?" : empty ? "0" : String.valueOf(pct);

        if (textPass) {
            float z = 0.6f; // text in front of the film
            if (tier == 2) {
                text(tr, ms, vcp, big + (unopened ? "" : "%"), x0 + 6, y0 + 5, 2.2f, z, head, fade);
            } else {
                String title = !s.name().isEmpty() ? s.name().toUpperCase() : s.kind() == StorageSummary.BARREL ? "BARREL" : "CHEST";
                text(tr, ms, vcp, title, x0 + 7, y0 + 6, 1.0f, z, head, fade);
                String slots = unopened ? "LOOT" : s.used() + "/" + s.size() + " SLOTS";
                // Subtracting width × 0.75 right-aligns text drawn at scale 0.75 against the right
                // inset.
                text(tr, ms, vcp, slots, x1 - 7 - tr.width(slots) * 0.75f, y0 + 7, 0.75f, z, INK3, fade);

                if (unopened) {
                    // Never fake empty: the loot table hasn't rolled yet.
                    text(tr, ms, vcp, "UNOPENED", x0 + 7, y0 + 24, 2.0f, z, INK, fade);
                    text(tr, ms, vcp, "LOOT NOT ROLLED", x0 + 7, y0 + 48, 0.8f, z, INK3, fade);
                } else if (empty) {
                    text(tr, ms, vcp, "EMPTY", x0 + 7, y0 + 24, 2.0f, z, INK3, fade);
                    text(tr, ms, vcp, "NOTHING STORED", x0 + 7, y0 + 48, 0.8f, z, INK3, fade);
                } else {
                    text(tr, ms, vcp, big, x0 + 7, y0 + 22, 2.6f, z, head, fade);
                    // The unit label starts just past the 2.6-scale number. Its y of 22 + 23 - 7 =
                    // 38 lines it up with the bottom of the large digits.
                    text(tr, ms, vcp, full ? "% FULL" : "%", x0 + 10 + tr.width(big) * 2.6f, y0 + 22 + 23 - 7,
                            0.75f, z, full ? RED : INK3, fade);
                    text(tr, ms, vcp, s.types() + " TYPES", x1 - 7 - tr.width(s.types() + " TYPES") * 0.75f, y0 + 38,
                            0.75f, z, INK2, fade);

                    // Preview rail: up to three rows of icons when near (one row of 3 for medium), counts inline.
                    int cols = s.wide() ? 4 : 2;
                    int max = tier == 0 ? cols * 3 : 3;
                    int n = Math.min(max, s.ids().length);
                    // Near tiles split the rail into cols columns, e.g. (143.3 - 14) / 2 ≈ 64.7
                    // units for a single chest. Medium tiles always use three.
                    float gx0 = x0 + 7, gy0 = y0 + 62, cw = (W - 14) / (tier == 0 ? cols : 3), chh = 18;
                    for (int i = 0; i < n; i++) {
                        int col = tier == 0 ? i % cols : i, row = tier == 0 ? i / cols : 0;
                        float ix = gx0 + col * cw, iy = gy0 + row * chh;
                        Item it = BuiltInRegistries.ITEM.byId(s.ids()[i]);
                        icon(mc, ms, vcp, new ItemStack(it), ix + 7, iy + 7, 13, t.s().pos());
                        if (tier == 0) {
                            text(tr, ms, vcp, String.valueOf(s.counts()[i]), ix + 17, iy + 3, 0.75f, z, INK2, fade);
                        }
                    }
                    // Only show an overflow badge when something is actually hidden.
                    int more = s.ids().length > n ? s.types() - n : Math.max(0, s.types() - n);
                    if (tier == 0 && more > 0) {
                        text(tr, ms, vcp, "+" + more + " MORE", x1 - 7 - tr.width("+" + more + " MORE") * 0.7f, y1 - 11, 0.7f, z, INK3, fade);
                    }
                }
            }
        } else {
            // ── Geometry pass — dimmed glass, cyan corner ticks (full → red), fill meter ──
            if (hc.storageDimFilm) Geo.rect(ms, x0, y0, x1, y1, -0.4f, 0x000000, 0.55f * fade);
            Geo.rect(ms, x0, y0, x1, y1, -0.3f, 0x0B1A24, 0.38f * fade);
            Geo.corners(ms, x0, y0, x1, y1, 0, Math.min(W, H) * 0.16f, 1.1f, full ? RED : CYAN, 0.85f * fade);
            if (tier < 2 && !unopened) {
                float bx0 = x0 + 7, bx1 = x1 - 7, by = y0 + 52;
                // The meter has one cell per slot, e.g. 27 cells for a single chest. The max(1, …)
                // keeps the cell width finite when size is 0.
                int cells = Math.max(1, s.size()); // slot-granular meter
                float cwid = (bx1 - bx0) / cells;
                for (int i = 0; i < cells; i++) {
                    boolean on = i < s.used();
                    Geo.rect(ms, bx0 + i * cwid + 0.35f, by, bx0 + (i + 1) * cwid - 0.35f, by + 4, 0,
                            on ? (full ? RED : INK) : INK3, (on ? 0.8f : 0.22f) * fade);
                }
            }
        }
        ms.popPose();
    }

    // ════════════════════════════════ ARMOR GAUGE ════════════════════════════════

    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final String[] SLOT_NAME = {"HEAD", "CHEST", "LEGS", "FEET"};
    private static final float[] SLOT_Y = {1.78f, 1.20f, 0.72f, 0.16f}; // armor-point anchors at player scale 1.0 (scaled for small stands)

    private static List<ArmorStand> stands(Minecraft mc, HoloConfig hc) {
        double r = hc.armorGaugeDistance;
        // The inflated box is a coarse prefilter; the predicate then trims it to a true sphere of
        // radius r.
        List<ArmorStand> l = mc.level.getEntitiesOfClass(ArmorStand.class,
                new AABB(mc.player.blockPosition()).inflate(r),
                e -> e.isAlive() && !e.isMarker() && e.distanceToSqr(mc.player) <= r * r);
        // Sorting by entity id keeps the draw order fixed from frame to frame.
        l.sort((a, b) -> Integer.compare(a.getId(), b.getId())); // stable order, same stands every frame
        return l;
    }

    private static void gauge(Minecraft mc, Font tr, PoseStack ms, MultiBufferSource vcp, Vec3 cam, ArmorStand as,
                              HoloConfig hc, boolean textPass) {
        float sc = as.isSmall() ? 0.5f : 1.0f;
        // Using the partial-tick position keeps the panel in step with the stand's interpolated
        // position between ticks.
        Vec3 p = as.getPosition(mc.getTimer().getGameTimeDeltaPartialTick(true));

        // Gather worn totals and per-family enchant protection.
        int armor = 0, present = 0, low = 0;
        float tough = 0, kb = 0;
        String material = null;
        boolean mixed = false;
        // enchant protection per damage family: [melee, fire, blast, proj, fall]
        int[] epf = new int[5];
        ItemStack[] st = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            st[i] = as.getItemBySlot(SLOTS[i]);
            if (st[i].isEmpty()) continue;
            present++;
            if (st[i].getItem() instanceof ArmorItem ai) {
                armor += ai.getDefense();
                tough += ai.getToughness();
                kb += ai.getMaterial().value().knockbackResistance();
                String m = BuiltInRegistries.ARMOR_MATERIAL.getKey(ai.getMaterial().value()) == null ? "?"
                        : BuiltInRegistries.ARMOR_MATERIAL.getKey(ai.getMaterial().value()).getPath().toUpperCase();
                if (material == null) material = m; else if (!material.equals(m)) mixed = true;
            }
            // Items that cannot take damage count as 1.0 durability, so they are never low unless
            // the threshold is above 100.
            if (dur(st[i]) * 100 < hc.armorLowDurability) low++;
            for (Object2IntMap.Entry<Holder<Enchantment>> e : st[i].getEnchantments().entrySet()) {
                String k = key(e.getKey());
                int lv = e.getIntValue();
                switch (k) {
                    // Protection adds its level to all five families, while the specific enchants
                    // add two or three points per level to one family; reductions() turns each
                    // point into 4%.
                    case "protection" -> { for (int j = 0; j < 5; j++) epf[j] += lv; }
                    case "fire_protection" -> epf[1] += 2 * lv;
                    case "blast_protection" -> epf[2] += 2 * lv;
                    case "projectile_protection" -> epf[3] += 2 * lv;
                    case "feather_falling" -> epf[4] += 3 * lv;
                    default -> {}
                }
            }
        }
        // The order of checks sets priority: any low-durability piece shows REPAIR, even when the
        // set is also partial.
        String state = present == 0 ? "EMPTY" : low > 0 ? "REPAIR" : present < 4 ? "PARTIAL" : "READY";
        // If items are present but none is an ArmorItem, material stays null and the label reads
        // MIXED.
        String mat = present == 0 ? "" : mixed ? "MIXED" : material == null ? "MIXED" : material;
        // floorMod keeps the set number between 0 and 99 even for negative ids; e.g. id 1234 gives
        // "ARMOR SET 34".
        String title = as.hasCustomName() ? as.getCustomName().getString().toUpperCase()
                : String.format("ARMOR SET %02d", Math.floorMod(as.getId(), 100));

        float yaw = as.getVisualRotationYInDegrees();
        ms.pushPose();
        ms.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
        ms.mulPose(Axis.YP.rotationDegrees(180 - yaw)); // panel follows the stand's yaw
        HoloCard.enter(ms, U);

        // Card y grows downward, so heights above the feet are negated. The panel is 158.3 units
        // (0.95 blocks) wide, and its top is 2.45 blocks up, or about -408.3 units, halved for a
        // small stand.
        float px0 = 70, px1 = px0 + 158.33333f, top = -(2.45f * sc) / U;
        final float z = 0.6f; // text meshes in front of the film
        float dist = (float) Math.sqrt(as.distanceToSqr(mc.player));
        // Fade out over the last 2 blocks of the gauge distance.
        float fade = Mth.clamp((float) (hc.armorGaugeDistance - dist) / 2f, 0f, 1f);
        float rx = px1 - 30, ry = top + 30; // armor ring centre

        if (textPass) {
            // left column + header
            text(tr, ms, vcp, title, px0 + 6, top + 6, 0.7f, z, INK3, fade);
            text(tr, ms, vcp, mat, px0 + 6, top + 14, 1.15f, z, INK, fade);
            text(tr, ms, vcp, state, px1 - 6 - tr.width(state) * 0.7f, top + 2, 0.7f, z, "REPAIR".equals(state) ? RED : INK2, fade);
            text(tr, ms, vcp, String.format("TOUGH %d", Math.round(tough)), px0 + 6, top + 30, 0.7f, z, INK2, fade);
            text(tr, ms, vcp, String.format("KB RES %d%%", Math.round(kb * 100)), px0 + 6, top + 38, 0.7f, z, INK2, fade);

            // armor ring numeric
            String a = String.valueOf(armor);
            // At scale 2.0, subtracting width × 1.0 centres the number on rx. The 0.5-scale label
            // below uses width × 0.25 for the same reason.
            text(tr, ms, vcp, a, rx - tr.width(a) * 1.0f, ry - 9, 2.0f, z, INK, fade);
            text(tr, ms, vcp, "ARMOR", rx - tr.width("ARMOR") * 0.25f, ry + 10, 0.5f, z, INK3, fade);

            // protection letter row; the fill bars are drawn in the geometry pass
            String[] tag = {"M", "F", "B", "P", "X"};
            for (int j = 0; j < 5; j++) text(tr, ms, vcp, tag[j], px0 + 6 + j * 9, top + 60, 0.55f, z, INK3, fade);

            for (int i = 0; i < 4; i++) {
                // A slot anchor maps the same way; e.g. HEAD 1.78 becomes about -296.7 units at
                // full size and -148.3 units on a small stand.
                float ry2 = -(SLOT_Y[i] * sc) / U;
                text(tr, ms, vcp, SLOT_NAME[i], px0 + 6, ry2 - 8, 0.6f, z, INK3, fade);
                if (st[i].isEmpty()) {
                    text(tr, ms, vcp, "EMPTY", px0 + 40, ry2 - 8, 0.6f, z, INK3, fade);
                    continue;
                }
                icon(mc, ms, vcp, st[i], px0 + 34, ry2 - 6, 10, as.blockPosition());
                float d = dur(st[i]);
                boolean bad = d * 100 < hc.armorLowDurability;
                String pc = Math.round(d * 100) + "%";
                text(tr, ms, vcp, pc, px1 - 6 - tr.width(pc) * 0.8f, ry2 - 9, 0.8f, z, bad ? RED : INK, fade);
                // one compressed line: up to three enchants, plus alt-font glyphs when toggled.
                String en = enchants(st[i]);
                if (!en.isEmpty()) {
                    text(tr, ms, vcp, en, px0 + 44, ry2 + 2, 0.5f, z, INK2, fade);
                    if (hc.armorGlyphs) glyph(tr, ms, vcp, en, px0 + 44, ry2 + 8, 0.45f, z, fade);
                }
            }
        } else {
            // Geometry: glass, spine, header tick, armor and toughness arcs, protection bars,
            // slot rules + durability bars.
            Geo.rect(ms, px0, top, px1, -3.3333333f, -0.3f, 0x0B1A24, 0.34f * fade);
            Geo.line(ms, px0, top, px0, -3.3333333f, 0f, 0.9f, INK3, 0.45f * fade);
            Geo.line(ms, px0, top, px0 + 16, top, 0f, 0.9f, INK, 0.7f * fade);
            Geo.arc(ms, rx, ry, 0, 22, 2.2f, 20, 340, INK3, 0.25f * fade);
            // The ring sweeps from 20° to 340°, and 20 armor fills it; armor 10 ends at 180°. The
            // toughness ring below fills at 12.
            Geo.arc(ms, rx, ry, 0, 22, 2.2f, 20, 20 + 320 * Math.min(1f, armor / 20f), CYAN, 0.9f * fade);
            Geo.arc(ms, rx, ry, 0, 17, 1.2f, 20, 20 + 320 * Math.min(1f, tough / 12f), INK, 0.7f * fade);

            float[] red = reductions(armor, tough, epf); // 0..1 damage reduction per family
            for (int j = 0; j < 5; j++) {
                // Each bar's height is 14 units times the family's reduction, so a full rail means
                // 100%.
                float bx = px0 + 6 + j * 9, by = top + 58, h = 14 * red[j];
                Geo.rect(ms, bx, by - 14, bx + 5, by, 0, INK3, 0.18f * fade);           // rail
                Geo.rect(ms, bx, by - h, bx + 5, by, 0, CYAN, 0.8f * fade);
            }
            for (int i = 0; i < 4; i++) {
                float ry2 = -(SLOT_Y[i] * sc) / U;
                // The rule runs from the panel's left edge back to x = 16.7 units (0.1 blocks),
                // toward the stand.
                Geo.line(ms, px0, ry2, 16.666666f, ry2, 0f, 0.7f, INK2, 0.55f * fade); // rule to the stand
                if (st[i].isEmpty()) continue;
                float d = dur(st[i]);
                boolean bad = d * 100 < hc.armorLowDurability;
                // durability bar filling left→right
                float bx0 = px0 + 44, bx1 = px1 - 34;
                Geo.rect(ms, bx0, ry2 - 3.5f, bx1, ry2 - 2f, 0, INK3, 0.25f * fade);
                Geo.rect(ms, bx0, ry2 - 3.5f, bx0 + (bx1 - bx0) * d, ry2 - 2f, 0, bad ? RED : CYAN, 0.9f * fade);
            }
        }
        ms.popPose();
    }

    private static float dur(ItemStack s) {
        // The getMaxDamage() > 0 check keeps the division finite.
        return s.isDamageableItem() && s.getMaxDamage() > 0
                ? 1f - s.getDamageValue() / (float) s.getMaxDamage() : 1f;
    }

    /** Per-family reduction fractions: [melee, fire, blast, proj, fall] from worn armor+toughness
     *  × enchant multipliers (Prot 4%/lvl all, Fire 8%, Blast 8%, Proj 8%, Feather 12%).
     *  Other enchants don't touch reduction and are ignored. */
    private static float[] reductions(int a, float t, int[] epf) {
        float d = 8;
        // With d = 8 this is max(a/5, a - 32/(t+8)), capped at 20 and divided by 25, giving
        // 0..0.8; e.g. armor 20 and toughness 8 give 18/25 = 0.72.
        float arm = Math.min(20, Math.max(a / 5f, a - 4f * d / (t + 8))) / 25f; // MC armor curve → 0..0.8
        float[] r = new float[5];
        // key order matches epf
        for (int j = 0; j < 5; j++) {
            // Enchant points are capped at 20, so e never exceeds 0.8; e.g. Fire Protection IV
            // adds 8 points, which is 0.32.
            float e = Math.min(20, epf[j]) * 0.04f;
            float base = (j == 1 || j == 4) ? 0f : arm; // fire and fall bypass the armor curve
            // Armor and enchant reductions stack multiplicatively, e.g. base 0.72 with e 0.64
            // gives 1 - 0.28 × 0.36 ≈ 0.90.
            r[j] = 1f - (1f - base) * (1f - e);
        }
        return r;
    }

    private static String key(Holder<Enchantment> e) {
        return e.unwrapKey().map(k -> k.location().getPath()).orElse("");
    }

    /** One compressed line: up to three enchants with roman level numerals. */
    private static String enchants(ItemStack s) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : s.getEnchantments().entrySet()) {
            // n is incremented before the check, so at most three enchants are appended.
            if (n++ >= 3) break;
            if (b.length() > 0) b.append("  ");
            String k = key(e.getKey());
            String ab = switch (k) {
                case "protection" -> "PROT";
                case "fire_protection" -> "FIRE PROT";
                case "blast_protection" -> "BLAST";
                case "projectile_protection" -> "PROJ";
                case "feather_falling" -> "FEATHER";
                case "mending" -> "MEND";
                case "unbreaking" -> "UNBR";
                case "thorns" -> "THORNS";
                case "respiration" -> "RESP";
                case "aqua_affinity" -> "AQUA";
                default -> k.length() > 7 ? k.substring(0, 7).toUpperCase() : k.toUpperCase();
            };
            b.append(ab);
            int lv = e.getIntValue();
            if (lv > 1) b.append(' ').append(roman(lv));
        }
        return b.toString();
    }

    private static String roman(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Level 0 gives an empty string, and levels above 10 fall back to plain digits.
        return n >= 0 && n < r.length ? r[n] : String.valueOf(n);
    }

    // ════════════════════════════════ shared draw helpers ════════════════════════════════

    /** Draws scaled fullbright text at (x, y, z) in card space; skipped when nearly transparent. */
    static void text(Font tr, PoseStack ms, MultiBufferSource vcp, String s, float x, float y, float scale, float z, int rgb, float a) {
        // Null, empty or almost invisible text is skipped before any pose push.
        if (s == null || s.isEmpty() || a <= 0.02f) return;
        ms.pushPose();
        ms.translate(x, y, z);
        ms.scale(scale, scale, 1f);
        // Alpha is clamped to at least 8 because vanilla Font treats a colour whose alpha bits are
        // below 4 as fully opaque, so a nearly faded card would otherwise flash solid.
        int al = Mth.clamp((int) (a * 255), 8, 255);
        tr.drawInBatch(s, 0, 0, al << 24 | (rgb & 0xFFFFFF), false, ms.last().pose(), vcp,
                Font.DisplayMode.NORMAL, 0, FULL);
        ms.popPose();
    }

    /** Faint alt-font glyph companion (decorative only — never the sole meaning). */
    private static final ResourceLocation SGA = ResourceLocation.withDefaultNamespace("alt");
    private static void glyph(Font tr, PoseStack ms, MultiBufferSource vcp, String s, float x, float y, float scale, float z, float a) {
        ms.pushPose();
        ms.translate(x, y, z);
        ms.scale(scale, scale, 1f);
        // Scaling by 150 instead of 255 keeps glyphs at most about 59% opaque.
        int al = Mth.clamp((int) (a * 150), 8, 255);
        Component c = Component.literal(s.toLowerCase()).setStyle(Style.EMPTY.withFont(SGA));
        tr.drawInBatch(c, 0, 0, al << 24 | INK3, false, ms.last().pose(), vcp, Font.DisplayMode.NORMAL, 0, FULL);
        ms.popPose();
    }

    /** Item sprite on the card; seed is passed to the item renderer. */
    static void icon(Minecraft mc, PoseStack ms, MultiBufferSource vcp, ItemStack st, float x, float y, float size, BlockPos seed) {
        if (st.isEmpty()) return;
        ms.pushPose();
        // At z 0.9 the icon sits in front of the text, which is at 0.6.
        ms.translate(x, y, 0.9f);
        // Negative x and y flip the GUI-space item into card orientation. z is squashed to 4% so
        // the model stays nearly flat.
        ms.scale(-size, -size, size * 0.04f);
        mc.getItemRenderer().renderStatic(st, ItemDisplayContext.GUI, FULL,
                OverlayTexture.NO_OVERLAY, ms, vcp, mc.level, (int) seed.asLong());
        ms.popPose();
    }
}
