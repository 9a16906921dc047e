// Stand-in for net.minecraft.world.item.component.Unbreakable: holds only what vectoritems calls.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
