package technologies.next.items;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * State for the holographic workbench: 9 grid cells (row-major) plus a cached crafted result.
 * The result is re-resolved server-side whenever the grid changes and is synced to the client.
 */
public class HoloWorkbenchBlockEntity extends BlockEntity implements Container {

    public static final int SLOTS = 9;
    public static final int GRID = 3;
    // Half-extents of the top grid in block units, used by the hit-test.
    public static final float GRID_HW = 0.47f, GRID_HD = 0.285f;

    /**
     * Empty cells hold ItemStack.EMPTY, never null.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private ItemStack result = ItemStack.EMPTY;
    // Set on load; ensureResolved() recomputes the result the next time it is needed.
    private boolean resultStale;

    /**
     * A cached check that remembers the last matched recipe, so repeated lookups on an unchanged
     * grid stay cheap.
     */
    private final RecipeManager.CachedCheck<CraftingInput, CraftingRecipe> matcher =
            RecipeManager.createCheck(RecipeType.CRAFTING);

    public HoloWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(VectorItems.HOLO_WORKBENCH_BE, pos, state);
    }

    /** Number of non-empty cells. */
    public int filledSlots() {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) if (!items.get(i).isEmpty()) n++;
        return n;
    }

    public ItemStack getResult() {
        return result;
    }

    /** The smallest loaded stack count — how many crafts the grid can still supply; 0 when empty. */
    public int batchCount() {
        // 0 means "nothing seen yet". Any loaded stack counts at least 1. Example: counts 5, 3 and
        // 8 give 3.
        int min = 0;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack st = items.get(i);
            if (!st.isEmpty()) min = min == 0 ? st.getCount() : Math.min(min, st.getCount());
        }
        return min;
    }

    /**
     * Accepts {@code held} into the bench. With {@code prefer} in range the item goes onto that cell
     * (an empty cell loads, the same item stacks up to the max, a different item is refused);
     * otherwise it goes into the first empty cell. {@code held} is reduced by what was taken.
     * Returns the cell used, or -1 if nothing was accepted.
     */
    public int deposit(ItemStack held, int prefer) {
        if (held.isEmpty()) return -1;
        // An out-of-range prefer, such as cellAt's -1, falls back to the first empty cell. That
        // path never tops up a partly filled matching cell.
        if (prefer >= 0 && prefer < SLOTS) {
            return depositAt(held, prefer) ? prefer : -1;
        }
        for (int i = 0; i < SLOTS; i++) {
            if (items.get(i).isEmpty()) {
                // Takes at most one capped stack, and the rest stays in held.
                int n = Math.min(held.getCount(), getMaxStackSize(held));
                items.set(i, held.split(n));
                sync();
                return i;
            }
        }
        return -1;
    }

    /** Adds at one cell: an empty cell loads, the same stack (up to max) accepts, else no. */
    private boolean depositAt(ItemStack held, int slot) {
        ItemStack cur = items.get(slot);
        if (cur.isEmpty()) {
            int n = Math.min(held.getCount(), getMaxStackSize(held));
            items.set(slot, held.split(n));
            sync();
            return true;
        }
        if (!ItemStack.isSameItemSameComponents(cur, held)) return false;
        int room = getMaxStackSize(cur) - cur.getCount();
        if (room <= 0) return false;
        int n = Math.min(held.getCount(), room);
        // Grows the stored stack in place, then removes the same amount from held.
        cur.grow(n);
        held.shrink(n);
        sync();
        return true;
    }

    private CraftingInput input() {
        // A new list, but the same stack objects as the grid.
        return CraftingInput.of(GRID, GRID, new ArrayList<>(items));
    }

    private Optional<RecipeHolder<CraftingRecipe>> match(CraftingInput in) {
        return level == null ? Optional.empty() : this.matcher.getRecipeFor(in, level);
    }

    private void resolveResult() {
        // The client never resolves and keeps the value it was synced. The stale flag is cleared
        // before the lookup.
        if (level == null || level.isClientSide) return;
        this.resultStale = false;
        CraftingInput in = input();
        this.result = match(in)
                .map(e -> e.value().assemble(in, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
    }

    /** Recomputes a result left stale by loading, and resyncs the client if it changed. */
    public void ensureResolved() {
        if (!this.resultStale || level == null || level.isClientSide) return;
        ItemStack before = this.result;
        resolveResult();
        // Sends a packet only when the recomputed result differs.
        if (!ItemStack.matches(before, this.result)) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Crafts once and gives the player the result: matches the grid server-side, awards the craft
     * stats, delivers the item, and takes one from each loaded cell (a crafting remainder replaces an
     * emptied cell, otherwise it goes to the player). Returns a copy of the crafted stack, or an empty
     * stack when nothing matched.
     */
    public ItemStack craftOnce(Player player) {
        // Matches again rather than trusting the cached result, which may lag the grid.
        if (level == null || level.isClientSide) return ItemStack.EMPTY;
        CraftingInput in = input();
        ItemStack out = match(in)
                .map(e -> e.value().assemble(in, level.registryAccess()))
                .orElse(ItemStack.EMPTY);
        if (out.isEmpty()) {
            // No recipe — refresh the cached result.
            sync();
            return ItemStack.EMPTY;
        }
        out.onCraftedBy(level, player, out.getCount());
        ItemStack shown = out.copy(); // what we just made — for the press message
        // give() can shrink out to zero once the inventory takes it, which is why the copy is made
        // first.
        give(player, out);
        for (int i = 0; i < SLOTS; i++) {
            ItemStack st = items.get(i);
            if (st.isEmpty()) continue;
            // Read before shrinking, because an emptied stack no longer reports its item.
            Item back = st.getItem().hasCraftingRemainingItem() ? st.getItem().getCraftingRemainingItem() : null;
            st.shrink(1);
            if (st.isEmpty()) {
                // A last item with a remainder leaves that remainder in the cell. Otherwise the
                // remainder goes to the player.
                items.set(i, back != null ? new ItemStack(back) : ItemStack.EMPTY);
            } else if (back != null) {
                give(player, new ItemStack(back));
            }
        }
        sync();
        return shown;
    }

    private static void give(Player player, ItemStack st) {
        if (st.isEmpty()) return;
        // Whatever the inventory cannot hold drops at the player.
        if (!player.getInventory().add(st)) player.drop(st, false);
    }

    /** Returns every loaded stack to the player and clears the grid. Returns how many stacks came back. */
    public int withdrawAll(Player player) {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack st = items.get(i);
            if (st.isEmpty()) continue;
            // The cell is cleared before the stack is handed over, so the same stack is never in
            // both places.
            items.set(i, ItemStack.EMPTY);
            n++;
            give(player, st);
        }
        // One sync for the whole clear.
        if (n > 0) sync();
        return n;
    }

    // ── Container ──

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < SLOTS; i++) if (!items.get(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < 0 || slot >= SLOTS ? ItemStack.EMPTY : items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Returns EMPTY for a bad slot or a non-positive amount, and then no sync is done.
        ItemStack out = ContainerHelper.removeItem(items, slot, amount);
        if (!out.isEmpty()) sync();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = ContainerHelper.takeItem(items, slot);
        if (!out.isEmpty()) sync();
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= SLOTS) return;
        items.set(slot, stack);
        sync();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        sync();
    }

    /** Whenever the grid changes: re-resolve the result, mark dirty, and resync the client. */
    private void sync() {
        // The result is resolved before marking dirty, so the saved and synced result matches the
        // grid.
        resolveResult();
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ── NBT + client sync ──

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.saveAdditional(nbt, lookup);
        ContainerHelper.saveAllItems(nbt, items, lookup);
        // Omitted when empty. Loading treats an absent tag as empty.
        if (!result.isEmpty()) nbt.put("Result", result.save(lookup));
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider lookup) {
        super.loadAdditional(nbt, lookup);
        // Cleared first, because loadAllItems only writes the slots present in the tag.
        items.clear();
        ContainerHelper.loadAllItems(nbt, items, lookup);
        // An unparsable result loads as empty.
        this.result = nbt.contains("Result")
                ? ItemStack.parse(lookup, nbt.get("Result")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // No recipe lookup while loading; the result is recomputed later by ensureResolved().
        this.resultStale = true;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // The full save, including Result, is how the client learns the current result.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
