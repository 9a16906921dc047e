// Stand-in for net.minecraft.world.CompoundContainer: holds only what vectoritems calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two containers seen as one: the first's slots, then the second's. */
public class CompoundContainer implements Container {
    private final Container a, b;

    public CompoundContainer(Container a, Container b) { this.a = a; this.b = b; }

    private Container of(int slot) { return slot < a.getContainerSize() ? a : b; }
    private int local(int slot) { return slot < a.getContainerSize() ? slot : slot - a.getContainerSize(); }
    /**
     * Unlike the game's class, getMaxStackSize and canPlaceItem are not passed on to the halves;
     * Container's defaults answer instead.
     */
    @Override public int getContainerSize() { return a.getContainerSize() + b.getContainerSize(); }
    @Override public boolean isEmpty() { return a.isEmpty() && b.isEmpty(); }
    @Override public ItemStack getItem(int s) { return of(s).getItem(local(s)); }
    @Override public ItemStack removeItem(int s, int n) { return of(s).removeItem(local(s), n); }
    @Override public ItemStack removeItemNoUpdate(int s) { return of(s).removeItemNoUpdate(local(s)); }
    @Override public void setItem(int s, ItemStack st) { of(s).setItem(local(s), st); }
    @Override public void setChanged() { a.setChanged(); b.setChanged(); }
    @Override public boolean stillValid(Player p) { return a.stillValid(p) && b.stillValid(p); }
    @Override public void clearContent() { a.clearContent(); b.clearContent(); }
}
