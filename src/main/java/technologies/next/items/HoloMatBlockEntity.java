package technologies.next.items;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Holo-Mat's inventory: the 3x3 pattern (row-major) plus a result derived from that pattern
 * (never player-loadable), so breaking the block ejects exactly what was fed to it.
 *
 * <p>The result comes from the vanilla {@link CraftingRecipe} registry, so it follows the same rules
 * as a crafting table. Crafting consumes one item from each cell of the pattern and returns the result.
 */
public class HoloMatBlockEntity extends BlockEntity implements Container {

    /** Pattern width, height and slot count. */
    public static final int W = 3, H = 3, SLOTS = 9;
    /**
     * Equals SLOTS, so it lies outside the container range. getItem, setItem and placeOne all
     * reject it.
     */
    public static final int SLOT_RESULT = 9;

    // ---- slab geometry, block-centred coords (-0.5..0.5) ----
    public static final float CELL = 0.185f;
    /** Centre (x,z) of the pattern grid / derived output, and the radius of the output plate. */
    public static final float GRID_CX = -0.16f, GRID_CZ = 0.0f;
    /**
     * With these values cellX gives -0.345, -0.16 and 0.025 for columns 0..2. The grid spans
     * -0.4375..0.1175 in X. Clicks between 0.1175 and SPLIT_X clamp to column 2.
     */
    public static final float OUT_CX = 0.31f, OUT_CZ = 0.0f, OUT_R = 0.105f;
    /** x < SPLIT_X is the pattern grid; x >= SPLIT_X is the RESULT area. */
    public static final float SPLIT_X = 0.165f;

    /**
     * Assigned at registration, and it must be set before any instance is built.
     */
    public static BlockEntityType<HoloMatBlockEntity> TYPE;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Derived from items by recompute(). It is not a slot and is never loaded directly.
     */
    private ItemStack result = ItemStack.EMPTY;
    /** Projection orientation in 45° steps (0..7). */
    private int rot;

    public HoloMatBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    // ============================================================== geometry

    /** Centre X of grid column {@code col} (0..2). */
    public static float cellX(int col) { return GRID_CX + (col - (W - 1) / 2f) * CELL; }
    /** Centre Z of grid row {@code row} (0..2). */
    public static float cellZ(int row) { return GRID_CZ + (row - (H - 1) / 2f) * CELL; }
    /** Slot under block-centred (x,z), or {@link #SLOT_RESULT} on the result side of the slab. */
    public static int slotAt(double bx, double bz) {
        if (bx >= SPLIT_X) return SLOT_RESULT;
        // Example: bx -0.3 gives (-0.3+0.4375)/0.185 = 0.74, which is column 0. bx 0.15 gives
        // 3.18, which clamps to 2. The clamps keep edge hits on the nearest cell.
        int col = Mth.clamp((int) Math.floor((bx - (GRID_CX - W / 2f * CELL)) / CELL), 0, W - 1);
        int row = Mth.clamp((int) Math.floor((bz - (GRID_CZ - H / 2f * CELL)) / CELL), 0, H - 1);
        return row * W + col;
    }

    /** Projection-plane roll in 45° steps (8 resting angles). */
    public int rotationDeg() { return rot * 45; }

    /** Click-steer the projection one notch; returns the new angle in degrees for the toast. */
    public int turn() {
        // The &7 wraps 7 back to 0, giving eight 45° steps.
        rot = (rot + 1) & 7;
        setChanged();
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        return rotationDeg();
    }

    public int filledSlots() {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) if (!items.get(i).isEmpty()) n++;
        return n;
    }

    // ============================================================== loading

    /**
     * Crafting-grid style loading: drop one unit of {@code held} into {@code slot}. Empty slot →
     * one unit enters (consumed from {@code held} unless creative). Occupied by the SAME item →
     * +1. A different item → the cell is swapped and the old stack handed to {@code player}.
     *
     * @return true if an item was placed.
     */
    public boolean placeOne(int slot, ItemStack held, Player player, boolean creative) {
        // Rejects the result slot and an empty hand.
        if (slot < 0 || slot >= SLOTS || held.isEmpty()) return false;
        ItemStack cur = items.get(slot);
        if (!cur.isEmpty()) {
            if (ItemStack.isSameItemSameComponents(cur, held)) {
                // A full cell returns false and leaves the held stack untouched, so the caller can
                // report FULL.
                if (cur.getCount() >= getMaxStackSize(cur)) return false; // stack full: leave the loose item usable
                cur.grow(1);
                if (!creative) held.shrink(1);
                afterEdit();
                return true;
            }
            items.set(slot, ItemStack.EMPTY);
            give(player, cur); // hand the displaced, DIFFERENT item back: nothing vanishes mid-place
        }
        // The copy must come before shrink. If the held count is 1, shrinking first empties it,
        // and copyWithCount would then yield an empty stack.
        items.set(slot, held.copyWithCount(1));
        if (!creative) held.shrink(1);
        afterEdit();
        return true;
    }

    /** Empty-hand pull: take a grid cell back. Returns units returned (0 if the cell was empty). */
    public int retrieve(int slot, Player player) {
        if (slot < 0 || slot >= SLOTS) return 0;
        ItemStack st = items.get(slot);
        if (st.isEmpty()) return 0;
        int n = st.getCount();
        items.set(slot, ItemStack.EMPTY);
        give(player, st);
        afterEdit();
        return n;
    }

    /** Pull every grid stack back to the player; returns the number of stacks returned. */
    public int withdrawAll(Player player) {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack st = items.get(i);
            if (!st.isEmpty()) {
                items.set(i, ItemStack.EMPTY);
                n++;
                give(player, st);
            }
        }
        if (n > 0) afterEdit();
        return n;
    }

    private static void give(Player player, ItemStack st) {
        // add may take only part of the stack. Whatever it leaves in st is dropped at the player.
        if (!player.getInventory().add(st)) player.drop(st, false);
    }

    /**
     * recompute runs before the sync, so the update tag already carries the new result.
     */
    private void afterEdit() { recompute(); setChanged(); if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }

    // ============================================================== recipe

    /** The stock result stack for the current 3x3 pattern (empty when nothing matches). */
    public ItemStack result() { return result; }

    /** Refresh {@link #result} from the stock crafting recipes (server only). */
    private void recompute() {
        Level world = level;
        // Recipes are only matched on the server. The client's result comes solely from the synced
        // tag.
        if (world == null || world.isClientSide) return;
        // ofPositioned trims empty outer rows and columns, so a pattern matches anywhere in the
        // grid, as it would on a crafting table.
        CraftingInput inv = CraftingInput.ofPositioned(W, H, items).input();
        Optional<RecipeHolder<CraftingRecipe>> match = world.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, inv, world);
        result = match.isEmpty() ? ItemStack.EMPTY : match.get().value().assemble(inv, world.registryAccess());
    }

    @Override
    public void setLevel(Level world) {
        super.setLevel(world);
        // Re-matching on load refreshes a stored result that no longer matches the current
        // recipes.
        recompute(); // re-derive on load so the output survives a reload
    }

    /**
     * Craft: consume the pattern positioned in the grid (one item per filled slot) and return the
     * result. Loose ingredients anywhere outside the recipe's footprint are left untouched.
     */
    public ItemStack takeResult(Player player) {
        Level world = level;
        if (world == null || world.isClientSide) return ItemStack.EMPTY;
        CraftingInput.Positioned pos = CraftingInput.ofPositioned(W, H, items);
        CraftingInput inv = pos.input();
        Optional<RecipeHolder<CraftingRecipe>> match = world.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, inv, world);
        if (match.isEmpty()) return ItemStack.EMPTY;
        RecipeHolder<CraftingRecipe> holder = match.get();
        ItemStack out = holder.value().assemble(inv, world.registryAccess());
        if (out.isEmpty()) return ItemStack.EMPTY;
        out.onCraftedBy(world, player, out.getCount());
        player.awardRecipes(List.of(holder));

        // Remainders are indexed over the trimmed input, width × height, not over the full 3x3.
        NonNullList<ItemStack> pocket = holder.value().getRemainingItems(inv);
        for (int r = 0; r < inv.height(); r++) {
            for (int c = 0; c < inv.width(); c++) {
                // Maps trimmed coordinates back to the grid. For a 2x2 recipe with top 1 and left
                // 1, r=0 c=0 lands on slot 4.
                int slot = (r + pos.top()) * W + (c + pos.left());
                ItemStack cur = items.get(slot);
                // The trimmed footprint can contain empty cells, and those are skipped.
                if (!cur.isEmpty()) cur.shrink(1);
                // recipe-returned remainder: put it back into the cell if it emptied, else hand to the player
                int bi = r * inv.width() + c;
                if (bi < pocket.size() && !pocket.get(bi).isEmpty()) {
                    ItemStack rest = pocket.get(bi);
                    // A remainder refills a cell only if that cell just emptied. Otherwise it goes
                    // to the player, so nothing in the cell is overwritten.
                    if (items.get(slot).isEmpty()) items.set(slot, rest); else give(player, rest);
                }
            }
        }
        // Recomputes from what is left, so a grid with more stock can be crafted again straight
        // away.
        afterEdit();
        return out;
    }

    // ============================================================== Container

    @Override public int getContainerSize() { return SLOTS; }

    @Override public boolean isEmpty() {
        for (int i = 0; i < SLOTS; i++) if (!items.get(i).isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        // Out-of-range indices, including SLOT_RESULT, read as empty.
        return (slot >= 0 && slot < SLOTS) ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack out = ContainerHelper.removeItem(items, slot, amount);
        if (!out.isEmpty()) afterEdit();
        return out;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = ContainerHelper.takeItem(items, slot);
        if (!out.isEmpty()) afterEdit();
        return out;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= SLOTS) return;
        // Writes to SLOT_RESULT or beyond are ignored.
        items.set(slot, stack);
        afterEdit();
    }

    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }

    @Override public void clearContent() { items.clear(); afterEdit(); }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        ContainerHelper.saveAllItems(nbt, items, lookup);
        nbt.putInt("Rot", rot);
        // Written only when non-empty. On load, a missing tag means no result.
        if (!result.isEmpty()) nbt.put("Result", result.save(lookup));
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        // Empty slots are not saved, so loadAllItems leaves them alone. Without the clear, a sync
        // that emptied a cell would keep the stale stack on the client.
        items.clear();
        ContainerHelper.loadAllItems(nbt, items, lookup);
        // The &7 keeps rot within 0..7 whatever the tag holds.
        rot = nbt.getInt("Rot") & 7;
        // The client never recomputes, so this saved result is what it displays.
        result = nbt.contains("Result", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(lookup, nbt.getCompound("Result")) : ItemStack.EMPTY;
    }

    // Server → client state sync (pattern + derived result ride the update tag).
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
