// Stand-in for net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback: holds only what vectoritems calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class,
            ls -> (g, t) -> { for (HudRenderCallback l : ls) l.onHudRender(g, t); });

    void onHudRender(GuiGraphics graphics, DeltaTracker tickCounter);
}
