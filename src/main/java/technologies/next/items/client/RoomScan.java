package technologies.next.items.client;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Proximity scan around the player: tags nearby containers, work stations, armor stands and item
 * frames with short text dossiers.
 * <p>
 * Storage reads its contents from the integrated server's copy when available, so the tally is
 * accurate for inventories the client never opened. The scan only runs while its results are
 * being requested.
 */
public final class RoomScan {
    private RoomScan() {}

    private static final int R = 12;          // horizontal block scan radius
    private static final int R_STATION = 8;   // station detail radius
    private static final int MAX_TAGS = 22;
    private static final int RESCAN = 20;     // ticks between rescans (1 s)
    private static final int MAX_GEAR_LINES = 12;
    private static final int R_FRAME = 8;     // item frame detail radius

    /** A scanned object: anchor position, title, rows as {text, colour role} pairs, hot flag and
     *  distance to the player. */
    record Tag(Vec3 pos, String title, String[][] lines, boolean hot, double dist) {}

    /**
     * Replaced as a whole list, never edited after publishing, so readers always iterate a
     * complete scan.
     */
    private static volatile List<Tag> tags = List.of();
    private static int clock = 0;
    /**
     * MIN_VALUE marks "never scanned" so the first wanted tick scans at once.
     */
    private static int lastScan = Integer.MIN_VALUE;

    /** Wall-clock ms of the last {@link #storageTags()} call; the world scan only runs while this
     *  is fresh, so no per-tick block work happens when nothing reads the results. */
    private static volatile long lastWant = 0L;
    private static final long WANT_TTL = 3000L;

    /** The current storage tags. Calling it also keeps the world scan awake. */
    static List<Tag> storageTags() {
        lastWant = System.currentTimeMillis();
        List<Tag> out = new ArrayList<>();
        for (Tag t : tags) if (t.title().startsWith("STORAGE")) out.add(t);
        return out;
    }

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null
                || System.currentTimeMillis() - lastWant > WANT_TTL) { tags = List.of(); return; }
        // The sentinel test is required: clock - MIN_VALUE overflows to a negative value, so the
        // first condition alone would never let a scan run.
        if (++clock - lastScan < RESCAN && lastScan != Integer.MIN_VALUE) return;
        lastScan = clock;

        List<Tag> next = new ArrayList<>();
        BlockPos me = mc.player.blockPosition();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The box is 25 × 13 × 25, i.e. 8125 block reads per scan.
        for (int dx = -R; dx <= R; dx++)
            for (int dy = -6; dy <= 6; dy++)
                for (int dz = -R; dz <= R; dz++) {
                    p.set(me.getX() + dx, me.getY() + dy, me.getZ() + dz);
                    BlockState st = mc.level.getBlockState(p);
                    if (st.isAir()) continue;
                    double d = Math.sqrt(p.distSqr(me));
                    Tag t = tagOf(mc, st, p, d);
                    if (t != null) next.add(t);
                }

        // Gear section: armor stands and item frames, gated by one config switch.
        AABB box = mc.player.getBoundingBox().inflate(R);
        HoloConfig hc = HoloConfig.get();
        if (hc.gearHolo) {
            // Armor stands: one ARMOR RIG tag each, helmet row first.
            for (ArmorStand as : mc.level.getEntitiesOfClass(ArmorStand.class, box, e -> e.isAlive())) {
                double d = as.distanceTo(mc.player);
                boolean near = d <= hc.gearDetail;
                List<String[]> ls = new ArrayList<>();
                // Labels follow the stand's armor-slot order; any extra slot reuses the last
                // label.
                String[] part = {"BOOTS", "LEGS", "CHEST", "HELM"};
                int i = 0;
                for (ItemStack s : as.getArmorSlots()) {
                    List<String[]> one = new ArrayList<>();
                    gearLines(one, part[i < part.length ? i : part.length - 1], s, near);
                    // Each slot's rows go to the front, which reverses the slot order so HELM ends
                    // up on top.
                    ls.addAll(0, one);
                    i++;
                }
                String[] hand = {"MAIN", "OFF"};
                i = 0;
                for (ItemStack s : as.getHandSlots()) {
                    gearLines(ls, hand[i < hand.length ? i : hand.length - 1], s, near);
                    i++;
                }
                // Stands with nothing listed get no tag.
                if (!ls.isEmpty())
                    next.add(new Tag(as.position().add(0, 2.15, 0),
                            "ARMOR RIG", capLines(ls), false, d));
            }
            // Item frames holding damageable or enchanted items.
            for (ItemFrame fr : mc.level.getEntitiesOfClass(ItemFrame.class, box, e -> e.isAlive())) {
                ItemStack s = fr.getItem();
                double d = fr.distanceTo(mc.player);
                // Only frames within R_FRAME whose item is damageable or enchanted qualify.
                if (s.isEmpty() || d > R_FRAME || !(s.isDamageableItem() || s.isEnchanted())) continue;
                List<String[]> ls = new ArrayList<>();
                gearLines(ls, null, s, d <= hc.gearDetail);
                if (!ls.isEmpty())
                    next.add(new Tag(fr.position().add(0, 0.45, 0),
                            trim(s.getHoverName().getString().toUpperCase(), 18), capLines(ls), false, d));
            }
        }
        next.sort(Comparator.comparingDouble(Tag::dist));
        // Keeps the 22 nearest tags after sorting by distance.
        tags = next.size() > MAX_TAGS ? next.subList(0, MAX_TAGS) : next;
    }

    // ── Gear dossiers: identity + wear (colour by remaining durability), with an enchant row
    // below when in detail range.
    private static final int ENCH_LINE_MAX = 34; // enchant row length limit

    /** Appends one gear dossier: slot, material (near only), then UNBREAKABLE, durability % (with
     *  exact numbers when near) or the item name; plus an enchant row when near and enchanted. */
    private static void gearLines(List<String[]> out, String slot, ItemStack s, boolean near) {
        if (s.isEmpty()) return;
        StringBuilder head = new StringBuilder();
        // The slot label is padded to 5 characters plus a space; the enchant row's 6-space indent
        // lines up under it.
        if (slot != null) head.append(String.format("%-5s ", slot)); // left slot column, absent for frames
        String role;
        if (near) {
            String mat = materialOf(s); // near-only: armor material / tool tier
            if (mat != null) head.append(String.format("%-9s ", trim(mat, 9)));
        }
        if (s.get(DataComponents.UNBREAKABLE) != null) {
            head.append("UNBREAKABLE");
            role = "ice";
        } else if (s.isDamageableItem() && s.getMaxDamage() > 0) {
            int max = s.getMaxDamage(), left = max - s.getDamageValue();
            // Integer division floors, e.g. left 100 of max 250 gives 40 (amber). At 60 and above
            // the row is ice, at 30 and above amber, otherwise hot.
            int pct = left * 100 / max;
            head.append(near ? String.format("%3d%%  %d/%d", pct, left, max) : String.format("%3d%%", pct));
            role = pct >= 60 ? "ice" : pct >= 30 ? "amber" : "hot";
        } else {
            // A frame item without durability gets no rows, so an enchanted non-damageable item in
            // a frame produces no tag.
            if (slot == null) return;
            head.append(trim(s.getHoverName().getString().toUpperCase(), 16));
            role = "white";
        }
        out.add(new String[]{head.toString(), role});
        if (!near) return;
        String ench = enchantsOf(s);
        if (ench != null) out.add(new String[]{(slot != null ? "      " : "") + ench, "ink"});
    }

    /** Material name: armor material or tool tier. Null for anything without one. */
    private static String materialOf(ItemStack s) {
        if (s.getItem() instanceof ArmorItem ai)
            return ai.getMaterial().unwrapKey()
                    .map(k -> k.location().getPath().toUpperCase().replace('_', ' ')).orElse(null);
        // Only the built-in Tiers enum yields a name; any other tier gives null.
        if (s.getItem() instanceof TieredItem ti
                && ti.getTier() instanceof Tiers tm)
            return tm.name();
        return null;
    }

    /** "NAME · NAME +N" truncated to the row limit, or null if unenchanted. Names are sorted so the
     *  row is stable across scans. */
    private static String enchantsOf(ItemStack s) {
        if (!s.isEnchanted()) return null;
        List<String> names = new ArrayList<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> e
                : s.getEnchantments().entrySet())
            names.add(Enchantment.getFullname(e.getKey(), e.getIntValue()).getString().toUpperCase());
        if (names.isEmpty()) return null;
        names.sort(Comparator.naturalOrder());
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (String nm : names) {
            // The +3 covers the " · " separator. The first name is always kept even when it alone
            // exceeds the limit.
            if (sb.length() > 0 && sb.length() + nm.length() + 3 > ENCH_LINE_MAX) break;
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(nm);
            shown++;
        }
        // e.g. 5 names with 2 shown appends " +3".
        if (shown < names.size()) sb.append(" +").append(names.size() - shown);
        return sb.toString();
    }

    /** Caps the row count: keeps the first 11 rows and folds the rest into "+N MORE". */
    private static String[][] capLines(List<String[]> ls) {
        if (ls.size() <= MAX_GEAR_LINES) return ls.toArray(new String[0][]);
        // 11 rows plus the summary row make MAX_GEAR_LINES (12); e.g. 15 rows become 11 plus "… +4
        // MORE".
        List<String[]> cut = new ArrayList<>(ls.subList(0, 11));
        cut.add(new String[]{"\u2026 +" + (ls.size() - 11) + " MORE", "ink"});
        return cut.toArray(new String[0][]);
    }

    private static Tag tagOf(Minecraft mc, BlockState st, BlockPos pos, double dist) {
        String id = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
        Vec3 at = Vec3.atCenterOf(pos).add(0, 0.95, 0);

        // Storage containers: contents from the integrated server when available.
        BlockEntity be = mc.level.getBlockEntity(pos);
        // Furnaces and brewing stands are containers but fall through to the station tags below.
        if (be instanceof Container && !(st.getBlock() instanceof AbstractFurnaceBlock) && !id.equals("brewing_stand")) {
            // Only the non-LEFT half of a double chest is tagged; serverInventory counts both
            // halves for it.
            if (st.hasProperty(ChestBlock.TYPE) && st.getValue(ChestBlock.TYPE) == ChestType.LEFT)
                return null; // double chest: only one half reports
            Container inv = serverInventory(mc, pos);
            // With no integrated server, or an unloaded or non-container server-side block,
            // contents are unknown.
            if (inv == null) return new Tag(at, "STORAGE",
                    new String[][]{{"SEALED \u00b7 OPEN TO SCAN", "ink"}}, false, dist);
            LinkedHashMap<String, Integer> tally = new LinkedHashMap<>();
            int total = 0;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty()) continue;
                tally.merge(s.getHoverName().getString().toUpperCase(), s.getCount(), Integer::sum);
                total += s.getCount();
            }
            if (tally.isEmpty())
                return new Tag(at, "STORAGE", new String[][]{{"EMPTY", "ink"}}, false, dist);
            List<String[]> ls = new ArrayList<>();
            // Largest counts first. The sort is stable, so ties keep slot order from the
            // LinkedHashMap.
            tally.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                    .limit(dist < 6 ? 3 : 1)
                    .forEach(e -> ls.add(new String[]{String.format("%s \u00d7%d",
                            trim(e.getKey(), 14), e.getValue()), "white"}));
            // Types are counted by display name, so renamed stacks of one item count separately.
            ls.add(new String[]{tally.size() + " TYPES \u00b7 " + total + " ITEMS", "ink"});
            return new Tag(at, "STORAGE", ls.toArray(new String[0][]), false, dist);
        }

        if (dist > R_STATION) return null; // station tags only when near
        if (id.equals("crafting_table"))
            return new Tag(at, "FABRICATOR", new String[][]{{"READY", "ice"}}, false, dist);
        // endsWith("furnace") covers both furnace and blast_furnace; smoker gets the plain FURNACE
        // title.
        if (id.endsWith("furnace") || id.equals("smoker")) {
            boolean lit = st.hasProperty(AbstractFurnaceBlock.LIT) && st.getValue(AbstractFurnaceBlock.LIT);
            return new Tag(at,
                    id.contains("blast") ? "BLAST FURNACE" : "FURNACE",
                    new String[][]{{lit ? "SMELTING \u00b7 THERMAL ACTIVE" : "COLD", lit ? "hot" : "ink"}}, lit, dist);
        }
        if (id.contains("anvil"))
            return new Tag(at, "ANVIL", new String[][]{{"REPAIR / RENAME", "ink"}}, false, dist);
        if (id.equals("enchanting_table"))
            return new Tag(at, "ENCHANTER", new String[][]{{"ARCANE READY", "ice"}}, false, dist);
        if (id.equals("brewing_stand"))
            return new Tag(at, "ALCHEMY", new String[][]{{"BREWING STAND", "ink"}}, false, dist);
        if (id.equals("smithing_table"))
            return new Tag(at, "SMITHING", new String[][]{{"UPGRADE STATION", "ink"}}, false, dist);
        return null;
    }

    private static Container serverInventory(Minecraft mc, BlockPos pos) {
        // Reach the integrated server's block entity for accurate contents.
        IntegratedServer srv = mc.getSingleplayerServer();
        if (srv == null || mc.level == null) return null;
        var dim = mc.level.dimension();
        BlockPos at = pos.immutable();
        // The lookup runs on the server thread, and join() blocks the client thread until it
        // finishes.
        return srv.submit(() -> {
            ServerLevel sw = srv.getLevel(dim);
            // Only look into chunks the server already has loaded.
            if (sw == null || !sw.hasChunk(at.getX() >> 4, at.getZ() >> 4)
                    || !(sw.getBlockEntity(at) instanceof Container one)) return null;
            // a double chest reports once: its tag counts both halves
            BlockState st = sw.getBlockState(at);
            Container inv = st.getBlock() instanceof ChestBlock chest ? ChestBlock.getContainer(chest, st, sw, at, true) : one;
            SimpleContainer copy = new SimpleContainer(inv.getContainerSize());
            // Stacks are copied so the returned container shares no ItemStack with the server.
            for (int i = 0; i < inv.getContainerSize(); i++) copy.setItem(i, inv.getItem(i).copy());
            return copy;
        }).join();
    }

    private static String trim(String s, int n) {
        // The result is exactly n characters when cut, e.g. "DIAMOND CHESTPLATE" at 16 becomes
        // "DIAMOND CHESTPL…". n must be at least 1.
        return s.length() > n ? s.substring(0, n - 1) + "\u2026" : s;
    }

}
