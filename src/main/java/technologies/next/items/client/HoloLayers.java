package technologies.next.items.client;

import net.minecraft.client.renderer.RenderType;

/** Render layers of the hologram cards. */
public final class HoloLayers {

    /**
     * Only a holder of constants: the private constructor keeps it from being instantiated.
     */
    private HoloLayers() {}

    /** Translucent position-colour quads, both windings drawn: the card plates. */
    public static final RenderType CARD = RenderType.debugQuads();
}
