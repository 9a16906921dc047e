// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments: holds only what vectoritems calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());
    private final Object2IntOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> levels) { this.levels = levels; }

    public ItemEnchantments with(Holder<Enchantment> e, int level) {
        Object2IntOpenHashMap<Holder<Enchantment>> m = new Object2IntOpenHashMap<>(levels);
        // Keeps a level of 0 or below as an entry, whereas the public class's builder removes an
        // enchantment set to such a level.
        m.put(e, level);
        return new ItemEnchantments(m);
    }
    public int getLevel(Holder<Enchantment> e) { return levels.getInt(e); }
    public boolean isEmpty() { return levels.isEmpty(); }
    public int size() { return levels.size(); }
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return levels.object2IntEntrySet(); }
}
