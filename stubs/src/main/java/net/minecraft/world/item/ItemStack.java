// Stand-in for net.minecraft.world.item.ItemStack: holds only what vectoritems calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Unlike the game, data components here sit in a plain map holding only values that were set, so
 * get gives null for anything not set instead of the item's default, and damage and enchantments
 * are separate fields rather than components. Setting a damage component does not change
 * getDamageValue, and getEnchantments always gives ItemEnchantments.EMPTY because no method
 * changes that field. save and parse ignore the registries argument and keep only id, count,
 * damage, custom name and the unbreakable flag, where the game encodes every component.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count, damage;
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean is(Item i) { return getItem() == i; }
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void consume(int n, Player p) { if (p == null || !p.getAbilities().instabuild) shrink(n); }
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public boolean isDamageableItem() { return !isEmpty() && item.getMaxDamage() > 0 && get(DataComponents.UNBREAKABLE) == null; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int d) { damage = Math.max(0, Math.min(getMaxDamage(), d)); }
    public int getMaxDamage() { return isEmpty() ? 0 : item.getMaxDamage(); }

    public boolean isEnchanted() { return !enchantments.isEmpty(); }
    public ItemEnchantments getEnchantments() { return enchantments; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> void set(DataComponentType<? super T> type, T value) {
        if (value == null) components.remove(type); else components.put(type, value);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public void onCraftedBy(Level level, Player player, int amount) {
        player.awardStat(net.minecraft.stats.Stats.ITEM_CRAFTED.get(getItem()), amount);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.damage = damage; c.enchantments = enchantments; c.components.putAll(components);
        return c;
    }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.components.equals(b.components) && a.enchantments.entrySet().equals(b.enchantments.entrySet());
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    /** Saved form: {@code {id, count, damage?, custom_name?}}. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        if (damage > 0) t.putInt("damage", damage);
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) t.putString("custom_name", name.getString());
        if (get(DataComponents.UNBREAKABLE) != null) t.putBoolean("unbreakable", true);
        return t;
    }
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag t)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null) return Optional.empty();
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty() || t.getInt("count") <= 0) return Optional.empty();
        ItemStack s = new ItemStack(item.get(), t.getInt("count"));
        s.damage = t.getInt("damage");
        if (t.contains("custom_name")) s.set(DataComponents.CUSTOM_NAME, Component.literal(t.getString("custom_name")));
        if (t.getBoolean("unbreakable")) s.set(DataComponents.UNBREAKABLE, new net.minecraft.world.item.component.Unbreakable(true));
        return Optional.of(s);
    }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
    @Override public int hashCode() { return Objects.hash(item, count); }
}
