// Stand-in for net.minecraft.nbt.NbtOps: holds only what vectoritems calls.
package net.minecraft.nbt;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag createString(String s) { return StringTag.valueOf(s); }
    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error("Not a string: " + t);
    }
    @Override public Tag createInt(int i) { return NumericTag.ofInt(i); }
    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error("Not a number: " + t);
    }
    @Override public Tag createList(List<Tag> values) {
        ListTag l = new ListTag();
        l.addAll(values);
        return l;
    }
    @Override public DataResult<List<Tag>> getList(Tag t) {
        // Returns a copied list of the elements, whereas DataFixerUpper's DynamicOps.getList
        // returns a consumer that feeds the elements out.
        return t instanceof ListTag l ? DataResult.success(List.copyOf(l)) : DataResult.error("Not a list: " + t);
    }
    @Override public Tag createMap(Map<String, Tag> values) {
        CompoundTag c = new CompoundTag();
        values.forEach(c::put);
        return c;
    }
    @Override public DataResult<Tag> get(Tag t, String key) {
        if (t instanceof CompoundTag c && c.contains(key)) return DataResult.success(c.get(key));
        return DataResult.error("No key " + key + " in " + t);
    }
}
