/*
 * Exercises the holo workbench, holo mat and vector orb in a shared host world through placement,
 * right-clicks and rendered frames. The place helper empties the inventory, stands the player
 * north of the spot and places the block on grass. The use helper sets the held item, clicks a
 * chosen face or hit point and returns the action bar shown after one tick. Hit points come from
 * the blocks' own grid constants, so a click lands on a chosen cell. Tests read block entity
 * slots, client copies, player stats and inventory, recorded sounds and per-renderer RenderLog
 * sections. The world is started once, so each test builds at its own coordinates.
 */
package technologies.next.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import host.RenderLog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** MACH-9..14: holo workbench, holo mat and vector orb through the host — placing, right-clicks, frames. */
class MachHoloTest {
    /**
     * Booted into the same absolute target/test-run directory as the arm tests and shared by all
     * tests here.
     */
    static final Host HOST = Host.boot(Path.of("target", "test-run").toAbsolutePath());

    @BeforeAll
    static void world() { HOST.startWorld("mach-holo"); }

    /** Places a block item on the grass at {@code at}, the player standing two blocks north (looking south). */
    static BlockPos place(Item item, BlockPos at) {
        // Empties the main inventory so counts and main-hand checks start from nothing.
        HOST.player.getInventory().items.replaceAll(s -> ItemStack.EMPTY);
        HOST.moveTo(at.getX() + 0.5, 63, at.getZ() - 1.5, 0, 0);
        HOST.tick(1);
        HOST.place(new ItemStack(item), at.below(), Direction.UP);
        HOST.hold(ItemStack.EMPTY);
        HOST.tick(1);
        return at;
    }
    static String said() { return HOST.clientPlayer.lastActionBar(); }
    /**
     * A null hit clicks the face with the host's default point; otherwise the exact point is used.
     * One tick lets the action bar reach the client before it is read.
     */
    static String use(BlockPos at, Direction face, Vec3 hit, ItemStack held) {
        HOST.hold(held);
        if (hit == null) HOST.use(at, face); else HOST.use(at, face, hit);
        HOST.tick(1);
        return said();
    }
    /** Top-face point of bench cell {@code idx} (row*3+col); the bench faces north, its head is west. */
    static Vec3 bench(BlockPos core, int idx) {
        // Cell centers in the grid's local frame: each cell spans 2*hw/3 by 2*hd/3, with the
        // column taken from idx % 3 and the row from idx / 3. Worked example for idx 4: lx = -hw +
        // 1.5 * (2hw/3) = 0 and lz = 0. That gives x = core.x + 0.5 - 0.5 = core.x, the edge
        // shared with the west head, and z = the core's center. So columns run toward -x and rows
        // toward -z, and the grid straddles both halves of the bench.
        float hw = HoloWorkbenchBlockEntity.GRID_HW, hd = HoloWorkbenchBlockEntity.GRID_HD;
        double lx = -hw + (idx % 3 + 0.5) * (2 * hw / 3), lz = -hd + (idx / 3 + 0.5) * (2 * hd / 3);
        return new Vec3(core.getX() + 0.5 - (lx + 0.5), core.getY() + 0.85, core.getZ() + 0.5 - lz);
    }
    /** Top-face point of mat cell {@code idx}, or its result area for 9. */
    static Vec3 mat(BlockPos p, int idx) {
        // Index 9 targets the result area at OUT_CX on the middle row; any other index uses cellX
        // of its column and cellZ of its row. The hit y is 0.0625 above the block base.
        double x = idx == 9 ? HoloMatBlockEntity.OUT_CX : HoloMatBlockEntity.cellX(idx % 3);
        double z = idx == 9 ? 0 : HoloMatBlockEntity.cellZ(idx / 3);
        return new Vec3(p.getX() + 0.5 + x, p.getY() + 0.0625, p.getZ() + 0.5 + z);
    }
    static int count(Item item) { return HOST.player.getInventory().countItem(item); }
    static List<String> frame(String section) { HOST.renderFrame(1); return RenderLog.texts(section); }

    @Test
    void mach9WorkbenchPlaceAndOpenCrafting() {
        BlockPos core = place(VectorItems.HOLO_WORKBENCH_ITEM, new BlockPos(100, 63, -100));
        BlockPos head = core.west();
        // Placement fills two cells: FOOT at the core and HEAD to its west, and only the core
        // holds a block entity.
        assertEquals(BedPart.FOOT, HOST.level.getBlockState(core).getValue(HoloWorkbenchBlock.PART));
        assertEquals(BedPart.HEAD, HOST.clientLevel.getBlockState(head).getValue(HoloWorkbenchBlock.PART));
        assertInstanceOf(HoloWorkbenchBlockEntity.class, HOST.level.getBlockEntity(core));
        assertNull(HOST.level.getBlockEntity(head));
        // Using the head opens a crafting menu that stays valid at the bench and counts as a
        // crafting-table interaction.
        HOST.use(head, Direction.UP);
        CraftingMenu menu = assertInstanceOf(CraftingMenu.class, HOST.player.containerMenu);
        assertTrue(menu.stillValid(HOST.player), "valid at the bench, not only at a crafting table");
        assertEquals(1, HOST.player.stats.get(Stats.INTERACT_WITH_CRAFTING_TABLE));
        // From 9 blocks east the menu is no longer valid.
        HOST.moveTo(core.getX() + 9.5, 63, core.getZ() + 0.5, 0, 0);
        assertFalse(menu.stillValid(HOST.player), "closed from beyond 8 blocks");
        // Closed so the open menu does not carry into later tests.
        HOST.player.closeContainer();
    }

    @Test
    void mach9WorkbenchPlacementRules() {
        BlockPos at = new BlockPos(100, 63, -200);
        HOST.moveTo(at.getX() + 0.5, 63, at.getZ() - 1.5, 0, 0);
        // Stone in the west cell leaves no room for the head.
        HOST.level.setBlockAndUpdate(at.west(), Blocks.STONE.defaultBlockState());
        HOST.tick(1);
        // Placed directly rather than through the helper, so the stone set up here stays in place.
        HOST.place(new ItemStack(VectorItems.HOLO_WORKBENCH_ITEM), at.below(), Direction.UP);
        HOST.tick(1);
        assertTrue(HOST.level.getBlockState(at).isAir(), "head cell taken: no bench");
        HOST.level.setBlockAndUpdate(at.west(), Blocks.AIR.defaultBlockState());
        place(VectorItems.HOLO_WORKBENCH_ITEM, at);
        ((HoloWorkbenchBlockEntity) HOST.level.getBlockEntity(at)).deposit(new ItemStack(Items.STICK, 6), 0);
        // Breaking the head also removes the foot, and the 6 sticks deposited in cell 0 drop
        // within 2 blocks.
        assertTrue(HOST.breakBlock(at.west()));
        HOST.tick(1);
        assertTrue(HOST.level.getBlockState(at).isAir(), "the foot goes with its head");
        var drops = HOST.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2));
        assertEquals(6, drops.stream().filter(e -> e.getItem().is(Items.STICK)).mapToInt(e -> e.getItem().getCount()).sum());
    }

    @Test
    void mach10WorkbenchGridDepositCraftClear() {
        BlockPos core = place(VectorItems.HOLO_WORKBENCH_ITEM, new BlockPos(200, 63, -100));
        var be = (HoloWorkbenchBlockEntity) HOST.level.getBlockEntity(core);
        // Baselines taken before crafting, so the asserts below compare by difference.
        int sticks = count(Items.STICK), planks = count(Items.OAK_PLANKS);
        int crafted = HOST.player.stats.getOrDefault(Stats.ITEM_CRAFTED.get(Items.STICK), 0);
        // While sneaking, a use with an item on the top face loads the cell under the hit point.
        HOST.sneak(true);
        assertTrue(use(core, Direction.UP, bench(core, 1), new ItemStack(Items.OAK_PLANKS, 3)).startsWith("HOLO-MAT  LOADED  "));
        // Three planks each in cells 1 and 4, one above the other, which the synced result shows
        // to be sticks.
        use(core, Direction.UP, bench(core, 4), new ItemStack(Items.OAK_PLANKS, 3));
        assertEquals(3, be.getItem(4).getCount());
        assertTrue(HOST.level.sounds.stream().anyMatch(s -> s.sound() == SoundEvents.AMETHYST_BLOCK_CHIME && s.pitch() == 1.5f));
        assertTrue(((HoloWorkbenchBlockEntity) HOST.clientLevel.getBlockEntity(core)).getResult().is(Items.STICK), "result synced");
        // An empty-handed sneaking use on a grid cell crafts once. One plank leaves each cell, 3 -
        // 1 = 2 per cell, hence 4 sticks and 2 more crafts ready.
        String made = use(core, Direction.UP, bench(core, 7), ItemStack.EMPTY);
        assertTrue(made.startsWith("HOLO-MAT  CRAFTED  4x ") && made.endsWith("  —  2 MORE READY"), made);
        assertEquals(sticks + 4, count(Items.STICK));
        // The crafted stat rises by 4, once per item made.
        assertEquals(crafted + 4, HOST.player.stats.getOrDefault(Stats.ITEM_CRAFTED.get(Items.STICK), 0), "crafted stat counts each item once");
        assertEquals(2, be.getItem(1).getCount());
        // A sneaking use on the north face, off the grid, clears it: two stacks of 2 planks
        // return, 4 in all.
        assertEquals("HOLO-MAT  GRID CLEARED — 2 STACKS RETURNED", use(core, Direction.NORTH, null, ItemStack.EMPTY));
        assertEquals(planks + 4, count(Items.OAK_PLANKS));
        assertEquals(0, be.filledSlots());
        HOST.sneak(false);
    }

    @Test
    void mach10WorkbenchGridRules() {
        BlockPos core = place(VectorItems.HOLO_WORKBENCH_ITEM, new BlockPos(200, 63, -200));
        var be = (HoloWorkbenchBlockEntity) HOST.level.getBlockEntity(core);
        HOST.sneak(true);
        String hint = "HOLO-MAT  SNEAK+USE WITH AN ITEM ON THE TOP FACE TO LOAD A CELL";
        // Empty-handed on a cell while sneaking only shows the loading hint.
        assertEquals(hint, use(core, Direction.UP, bench(core, 4), ItemStack.EMPTY));
        // A stick used on the north face loads nothing.
        use(core, Direction.NORTH, null, new ItemStack(Items.STICK));
        assertEquals(0, be.filledSlots(), "only the top face loads");
        use(core, Direction.UP, bench(core, 0), new ItemStack(Items.OAK_PLANKS, 2));
        // A stick on a cell holding planks is refused, and the single stick stays in hand.
        assertEquals("HOLO-MAT  CELL OCCUPIED — DIFFERENT ITEM", use(core, Direction.UP, bench(core, 0), new ItemStack(Items.STICK)));
        assertEquals(1, HOST.player.getMainHandItem().getCount());
        // In creative the cell gets a copy, so the held stack of 5 is not reduced.
        HOST.player.setCreative(true);
        use(core, Direction.UP, bench(core, 8), new ItemStack(Items.STICK, 5));
        HOST.player.setCreative(false);
        assertEquals(5, HOST.player.getMainHandItem().getCount(), "creative deposits a copy");
        // Cells 0 and 8 are loaded, so 2 of 9 are filled and no recipe matches.
        assertEquals("HOLO-MAT  NO MATCH — 2 / 9 LOADED  ·  SNEAK+USE OFF THE GRID TO CLEAR",
                use(core, Direction.UP, bench(core, 4), ItemStack.EMPTY));
        HOST.sneak(false);
    }

    @Test
    void mach11WorkbenchHologram() {
        BlockPos core = place(VectorItems.HOLO_WORKBENCH_ITEM, new BlockPos(300, 63, -100));
        var be = (HoloWorkbenchBlockEntity) HOST.level.getBlockEntity(core);
        // Cells are filled directly; the cards count filled slots (2 of 9) and the crafts
        // available from 3 planks per cell.
        be.deposit(new ItemStack(Items.OAK_PLANKS, 3), 1);
        be.deposit(new ItemStack(Items.OAK_PLANKS, 3), 4);
        HOST.tick(1);
        var cards = frame("HoloWorkbenchRenderer");
        assertTrue(cards.containsAll(List.of("RECIPE MATCH · SLOT 2 / 9", "OUTPUT · x3 READY")), cards.toString());
        // Adding a stick in cell 8 breaks the match and raises the count to 3.
        be.deposit(new ItemStack(Items.STICK), 8);
        HOST.tick(1);
        assertTrue(frame("HoloWorkbenchRenderer").contains("NO MATCH · SLOT 3 / 9"));
        // Beyond 24 blocks the cards go but geometry remains; beyond 48 the renderer draws
        // nothing.
        HOST.moveTo(core.getX() + 30.5, 63, core.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        assertTrue(frame("HoloWorkbenchRenderer").isEmpty() && RenderLog.vertices("HoloWorkbenchRenderer") > 0, "no cards beyond 24");
        HOST.moveTo(core.getX() + 50.5, 63, core.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        frame("HoloWorkbenchRenderer");
        assertEquals(0, RenderLog.vertices("HoloWorkbenchRenderer"), "culled beyond 48");
    }

    @Test
    void mach12MatLoadCraftRetrieveTurn() {
        BlockPos at = place(VectorItems.HOLO_MAT_ITEM, new BlockPos(100, 63, 300));
        var be = (HoloMatBlockEntity) HOST.level.getBlockEntity(at);
        // The first use puts planks in cell index 0, reported with a 1-based number as CELL 1.
        assertTrue(use(at, Direction.UP, mat(at, 0), new ItemStack(Items.OAK_PLANKS, 8)).startsWith("HOLO-MAT  CELL 1 LOADED  "));
        // Four more uses take one plank each. That leaves 8 - 5 = 3 in hand and 2 in cell 0, and
        // the 2x2 square in cells 0, 1, 3 and 4 yields a crafting table.
        for (int i : new int[]{1, 3, 4, 0}) HOST.use(at, Direction.UP, mat(at, i));
        HOST.tick(1);
        assertEquals(3, HOST.player.getMainHandItem().getCount(), "one unit per use");
        assertEquals(2, be.getItem(0).getCount());
        assertTrue(((HoloMatBlockEntity) HOST.clientLevel.getBlockEntity(at)).result().is(Items.CRAFTING_TABLE));
        // Using the result area assembles one table and takes one plank from each cell: cell 0
        // drops from 2 to 1 and cell 4 from 1 to 0. The recipe is added to the player's known
        // recipes.
        String made = use(at, Direction.UP, mat(at, 9), HOST.player.getMainHandItem());
        assertTrue(made.startsWith("HOLO-MAT  ASSEMBLED  ") && made.endsWith("  x1"), made);
        assertEquals(1, count(Items.CRAFTING_TABLE));
        assertEquals("minecraft:crafting_table", HOST.player.knownRecipes.get(0).id().toString());
        assertEquals(1, be.getItem(0).getCount());
        assertTrue(be.getItem(4).isEmpty());
        HOST.sneak(true);
        // While sneaking with an empty hand, a filled cell hands back its contents, and the empty
        // cell 8 turns the trace view by 45 degrees.
        assertEquals("HOLO-MAT  CELL 1 RETURNED  x1", use(at, Direction.UP, mat(at, 0), ItemStack.EMPTY));
        assertEquals("HOLO-MAT  TRACE VIEW 45°", use(at, Direction.UP, mat(at, 8), ItemStack.EMPTY));
        assertEquals(45, ((HoloMatBlockEntity) HOST.clientLevel.getBlockEntity(at)).rotationDeg());
        HOST.sneak(false);
        // A plain empty-handed use opens a 3x3 crafting menu.
        HOST.use(at, Direction.UP, mat(at, 4));
        assertInstanceOf(CraftingMenu.class, HOST.player.containerMenu);
        HOST.player.closeContainer();
    }

    @Test
    void mach12MatRules() {
        BlockPos at = place(VectorItems.HOLO_MAT_ITEM, new BlockPos(100, 63, 400));
        var be = (HoloMatBlockEntity) HOST.level.getBlockEntity(at);
        // With an empty grid the result area reports no stock.
        assertEquals("HOLO-MAT  NO STOCK — LOAD THE 3x3 GRID", use(at, Direction.UP, mat(at, 9), new ItemStack(Items.STICK)));
        use(at, Direction.UP, mat(at, 2), new ItemStack(Items.OAK_PLANKS));
        // A different item in an occupied cell swaps: the stick goes in and the plank returns to
        // the inventory.
        use(at, Direction.UP, mat(at, 2), new ItemStack(Items.STICK));
        assertTrue(be.getItem(2).is(Items.STICK) && count(Items.OAK_PLANKS) == 1, "a different item swaps, the old one comes back");
        // A lone stick matches no recipe.
        assertEquals("HOLO-MAT  NO SOLUTION FOR THIS PATTERN", use(at, Direction.UP, mat(at, 9), new ItemStack(Items.STICK)));
        // A cell at 64 refuses more, and the held 9 sticks are kept.
        be.setItem(7, new ItemStack(Items.STICK, 64));
        assertEquals("HOLO-MAT  CELL 8 FULL", use(at, Direction.UP, mat(at, 7), new ItemStack(Items.STICK, 9)));
        assertEquals(9, HOST.player.getMainHandItem().getCount());
        HOST.sneak(true);
        // Clearing returns the stacks in cells 2 and 7; a second try reports the grid empty.
        assertEquals("HOLO-MAT  GRID CLEARED — 2 STACKS RETURNED", use(at, Direction.UP, mat(at, 9), ItemStack.EMPTY));
        assertEquals("HOLO-MAT  GRID EMPTY  ·  USE (EMPTY HAND) TO OPEN THE 3x3", use(at, Direction.UP, mat(at, 9), ItemStack.EMPTY));
        HOST.sneak(false);
        // needs a block below: not placed in the air, and gone with its support (dropping its cells)
        BlockPos high = at.offset(3, 5, 0);
        HOST.level.setBlockAndUpdate(high.north(), Blocks.STONE.defaultBlockState());
        HOST.tick(1);
        HOST.place(new ItemStack(VectorItems.HOLO_MAT_ITEM), high.north(), Direction.SOUTH);
        HOST.tick(1);
        assertTrue(HOST.level.getBlockState(high).isAir());
        // With 4 planks in cell 0, removing the grass beneath takes the mat away and drops the
        // planks.
        be.setItem(0, new ItemStack(Items.OAK_PLANKS, 4));
        HOST.level.setBlockAndUpdate(at.below(), Blocks.AIR.defaultBlockState());
        assertTrue(HOST.level.getBlockState(at).isAir());
        assertEquals(4, HOST.level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1)).get(0).getItem().getCount());
    }

    @Test
    void mach13MatHologram() {
        BlockPos at = place(VectorItems.HOLO_MAT_ITEM, new BlockPos(200, 63, 300));
        String r = "HoloMatRenderer";
        // An empty mat shows the standby card.
        assertTrue(frame(r).contains("STANDBY  —  LOAD THE 3x3 GRID"));
        // The player stands 2 blocks away, within 5, so the held stick appears as a TRACE card.
        HOST.hold(new ItemStack(Items.STICK));
        assertTrue(frame(r).stream().anyMatch(t -> t.startsWith("TRACE  ")), "the held item of a player within 5");
        ((HoloMatBlockEntity) HOST.level.getBlockEntity(at)).setItem(0, new ItemStack(Items.OAK_PLANKS));
        ((HoloMatBlockEntity) HOST.level.getBlockEntity(at)).setItem(3, new ItemStack(Items.OAK_PLANKS));
        // Planks in cells 0 and 3 form a match, and the SOLUTION card appears.
        HOST.tick(1);
        assertTrue(frame(r).stream().anyMatch(t -> t.startsWith("SOLUTION  ")), "the result first");
        // At 42 blocks away the renderer draws nothing, since it stops beyond 40.
        HOST.moveTo(at.getX() + 42.5, 63, at.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        frame(r);
        assertEquals(0, RenderLog.vertices(r), "culled beyond 40");
    }

    @Test
    void mach14VectorOrbTint() {
        BlockPos at = place(VectorItems.VECTOR_ORB_ITEM, new BlockPos(300, 63, 300));
        var be = (VectorOrbBlockEntity) HOST.level.getBlockEntity(at);
        frame("VectorOrbRenderer");
        assertTrue(RenderLog.vertices("VectorOrbRenderer") > 0);
        // Each empty-handed use moves to the next tint in this order, and every step must agree
        // with the client copy.
        for (String tint : new String[]{"CYAN", "WHITE", "RED", "AMBER"}) {
            assertEquals("ORB  TINT  " + tint, use(at, Direction.UP, Vec3.atCenterOf(at), ItemStack.EMPTY));
            assertEquals(be.tint(), ((VectorOrbBlockEntity) HOST.clientLevel.getBlockEntity(at)).tint());
        }
        // Exactly four chimes at pitch 1.6 at the orb's center, one per use.
        assertEquals(4, HOST.level.sounds.stream().filter(s -> s.sound() == SoundEvents.AMETHYST_BLOCK_CHIME && s.pitch() == 1.6f
                && s.x() == at.getX() + 0.5 && s.z() == at.getZ() + 0.5).count());
        // After the four uses the saved Tint is 0.
        assertEquals(0, be.saveWithoutMetadata(HOST.level.registryAccess()).getInt("Tint"));
    }

    @Test
    void mach14OrbRules() {
        BlockPos at = place(VectorItems.VECTOR_ORB_ITEM, new BlockPos(300, 63, 400));
        var be = (VectorOrbBlockEntity) HOST.level.getBlockEntity(at);
        // Dye is used up one at a time: after red dye, green dye and coal, the tint is 1 and the
        // single coal is still held.
        assertEquals("ORB  TINT  CYAN", use(at, Direction.UP, Vec3.atCenterOf(at), new ItemStack(Items.RED_DYE, 2)));
        use(at, Direction.UP, Vec3.atCenterOf(at), new ItemStack(Items.GREEN_DYE));
        use(at, Direction.UP, Vec3.atCenterOf(at), new ItemStack(Items.COAL));
        assertEquals(1, be.tint(), "other items pass");
        assertEquals(1, HOST.player.getMainHandItem().getCount());
        // At 50 blocks away the orb is not drawn, since drawing stops beyond 48.
        HOST.moveTo(at.getX() + 50.5, 63, at.getZ() + 0.5, 0, 0);
        HOST.tick(1);
        frame("VectorOrbRenderer");
        assertEquals(0, RenderLog.vertices("VectorOrbRenderer"), "culled beyond 48");
    }
}
