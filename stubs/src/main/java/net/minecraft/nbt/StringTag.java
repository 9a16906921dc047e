// Stand-in for net.minecraft.nbt.StringTag: holds only what vectoritems calls.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String s) { return new StringTag(s); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return value; }
    /**
     * Adds double quotes but escapes nothing, whereas Minecraft's text form escapes quotes and
     * backslashes.
     */
    @Override public String toString() { return '"' + value + '"'; }
}
