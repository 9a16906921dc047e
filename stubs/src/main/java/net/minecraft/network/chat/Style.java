// Stand-in for net.minecraft.network.chat.Style: holds only what vectoritems calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public record Style(ChatFormatting color, ResourceLocation font) {
    public static final Style EMPTY = new Style(null, null);

    public Style withFont(ResourceLocation font) { return new Style(color, font); }
    /**
     * Every format, even bold, replaces the colour.
     */
    public Style applyFormat(ChatFormatting f) { return new Style(f, font); }
}
