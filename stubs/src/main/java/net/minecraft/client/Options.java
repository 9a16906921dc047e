// Stand-in for net.minecraft.client.Options: holds only what vectoritems calls.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    public boolean hideGui;
    /**
     * Starts at 4 here, while the game defaults to 12.
     */
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(4);

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
}
