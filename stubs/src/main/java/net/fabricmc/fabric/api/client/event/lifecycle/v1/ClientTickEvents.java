// Stand-in for net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
            ls -> mc -> { for (EndTick l : ls) l.onEndTick(mc); });

    @FunctionalInterface public interface EndTick { void onEndTick(Minecraft client); }
}
