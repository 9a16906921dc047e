// Stand-in for net.minecraft.world.level.block.entity.SignText: holds only what vectoritems calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

/** The four lines of one side of a sign. */
public class SignText {
    private final Component[] messages = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

    public Component getMessage(int line, boolean filtered) { return messages[line]; }
    public SignText setMessage(int line, Component c) { messages[line] = c; return this; }
}
