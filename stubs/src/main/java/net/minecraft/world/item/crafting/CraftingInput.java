// Stand-in for net.minecraft.world.item.crafting.CraftingInput: holds only what vectoritems calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid, width × height, row by row. */
public final class CraftingInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width, height;
    private final List<ItemStack> items;

    /**
     * Unlike the game's class, no ingredient count or stacked contents are kept, and equality is
     * by identity, not by comparing the grid's stacks.
     */
    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }

    public static CraftingInput of(int w, int h, List<ItemStack> items) { return ofPositioned(w, h, items).input(); }

    /** The grid trimmed to the smallest box around its non-empty cells, with that box's offset. */
    public static Positioned ofPositioned(int w, int h, List<ItemStack> items) {
        int x0 = w, x1 = -1, y0 = h, y1 = -1;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (items.get(x + y * w).isEmpty()) continue;
            x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
        }
        if (x1 < 0) return new Positioned(EMPTY, 0, 0);
        int tw = x1 - x0 + 1, th = y1 - y0 + 1;
        ItemStack[] out = new ItemStack[tw * th];
        for (int y = 0; y < th; y++) for (int x = 0; x < tw; x++) out[x + y * tw] = items.get(x0 + x + (y0 + y) * w);
        return new Positioned(new CraftingInput(tw, th, List.of(out)), x0, y0);
    }

    public int width() { return width; }
    public int height() { return height; }
    public int size() { return items.size(); }
    public ItemStack getItem(int i) { return items.get(i); }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    public List<ItemStack> items() { return items; }
    public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }

    public record Positioned(CraftingInput input, int left, int top) {}
}
