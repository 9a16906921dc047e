// Stand-in for net.minecraft.world.inventory.CraftingMenu: holds only what vectoritems calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

/** The 3×3 crafting menu: its grid and the block it was opened at. */
public class CraftingMenu extends AbstractContainerMenu {
    public final SimpleContainer craftSlots = new SimpleContainer(9);
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(id);
        this.access = access;
        this.player = inventory.player;
    }

    public Player owner() { return player; }
    @Override public boolean stillValid(Player p) { return stillValid(access, p, Blocks.CRAFTING_TABLE); }
}
