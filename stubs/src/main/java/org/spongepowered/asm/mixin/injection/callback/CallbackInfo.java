// Stand-in for org.spongepowered.asm.mixin.injection.callback.CallbackInfo: holds only what vectoritems calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private boolean cancelled;

    public void cancel() { cancelled = true; }
}
