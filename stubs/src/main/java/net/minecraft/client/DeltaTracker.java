// Stand-in for net.minecraft.client.DeltaTracker: holds only what vectoritems calls.
package net.minecraft.client;

/** How far the frame is between two ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);

    /**
     * Ignores ignoreFreeze, unlike Minecraft's timer.
     */
    static DeltaTracker of(float partialTick) { return b -> partialTick; }
}
