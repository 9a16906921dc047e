// Stand-in for net.minecraft.client.player.LocalPlayer: holds only what vectoritems calls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** The client's own player. Chat lines and the action-bar text it was shown are kept for reading. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public final List<Component> chat = Collections.synchronizedList(new ArrayList<>());
    public final List<Component> actionBar = Collections.synchronizedList(new ArrayList<>());

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, UUID id, String name) {
        super(level, id, name);
        this.connection = connection;
    }

    @Override public void displayClientMessage(Component message, boolean actionBarLine) {
        (actionBarLine ? actionBar : chat).add(message);
    }
    /** The last action-bar text, or "" if none. */
    public String lastActionBar() { synchronized (actionBar) { return actionBar.isEmpty() ? "" : actionBar.get(actionBar.size() - 1).getString(); } }
}
