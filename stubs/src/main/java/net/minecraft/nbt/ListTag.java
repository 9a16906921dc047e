// Stand-in for net.minecraft.nbt.ListTag: holds only what vectoritems calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    /** Tag id of the elements, or 0 when empty. */
    public byte getElementType() { return items.isEmpty() ? TAG_END : items.get(0).getId(); }

    @Override public Tag get(int i) { return items.get(i); }
    @Override public Tag set(int i, Tag t) { return items.set(i, t); }
    @Override public void add(int i, Tag t) {
        if (!items.isEmpty() && t.getId() != getElementType())
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + getElementType());
        items.add(i, t);
    }
    @Override public Tag remove(int i) { return items.remove(i); }
    @Override public int size() { return items.size(); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }
    public String getString(int i) {
        if (i < 0 || i >= items.size()) return "";
        Tag t = items.get(i);
        return t instanceof StringTag s ? s.value() : t.getAsString();
    }
    /**
     * Any numeric element is narrowed to an int here, whereas the game's ListTag gives 0 for
     * everything but an int tag.
     */
    public int getInt(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : items) l.items.add(t.copy());
        return l;
    }
    @Override public String toString() { return items.toString(); }
}
