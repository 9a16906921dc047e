// Stand-in for net.minecraft.world.level.block.entity.BaseContainerBlockEntity: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a fixed number of item slots. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, Nameable {
    protected NonNullList<ItemStack> items;
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    protected abstract Component getDefaultName();
    @Override public Component getName() { return name != null ? name : getDefaultName(); }
    @Override public Component getCustomName() { return name; }
    public void setCustomName(Component c) { name = c; }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public ItemStack removeItem(int slot, int n) {
        ItemStack s = ContainerHelper.removeItem(items, slot, n);
        if (!s.isEmpty()) setChanged();
        return s;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }
    /**
     * The stack is stored as given, while the game also trims it to the slot's maximum stack size.
     */
    @Override public void setItem(int slot, ItemStack s) { items.set(slot, s); setChanged(); }
    @Override public boolean stillValid(Player p) { return Container.stillValidBlockEntity(this, p); }
    @Override public void clearContent() { items.clear(); }

    @Override protected void saveAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        ContainerHelper.saveAllItems(t, items, r);
        // Only the plain text is saved, so colour and style are lost and load gives a literal,
        // while the game stores the name as a JSON component; no lock code is kept either.
        if (name != null) t.putString("CustomName", name.getString());
    }
    @Override protected void loadAdditional(CompoundTag t, HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        items = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(t, items, r);
        name = t.contains("CustomName") ? Component.literal(t.getString("CustomName")) : null;
    }
}
