// Stand-in for net.minecraft.world.item.enchantment.Enchantment: holds only what vectoritems calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** "Name" or "Name II": the level in roman numerals unless the enchantment has only one level. */
    public static Component getFullname(Holder<Enchantment> e, int level) {
        // Unlike the game, no colour, and the level is untranslated text.
        var c = e.value().description().copy();
        if (level != 1 || e.value().maxLevel() != 1)
            c.append(" ").append(level >= 1 && level <= 10 ? Component.literal(ROMAN[level]) : Component.literal(String.valueOf(level)));
        return c;
    }
}
