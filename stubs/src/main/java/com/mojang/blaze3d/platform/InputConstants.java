// Stand-in for com.mojang.blaze3d.platform.InputConstants: holds only what vectoritems calls. Keys are the host's: set by {@link #press}.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private InputConstants() {}

    public static final int KEY_LSHIFT = 340, KEY_RSHIFT = 344, KEY_LALT = 342, KEY_RALT = 346,
            KEY_LEFT = 263, KEY_RIGHT = 262, KEY_UP = 265, KEY_DOWN = 264, KEY_ESCAPE = 256, KEY_RETURN = 257;
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(long window, int key) { return DOWN.contains(key); }
    public static void press(int key, boolean down) { if (down) DOWN.add(key); else DOWN.remove(key); }
}
