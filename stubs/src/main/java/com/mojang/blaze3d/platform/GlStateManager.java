// Stand-in for com.mojang.blaze3d.platform.GlStateManager: holds only what vectoritems calls. No GL device: texture names are counted, nothing is sent.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public final class GlStateManager {
    private GlStateManager() {}

    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);
    private static int bound;

    public static int _genTexture() { return NEXT_TEXTURE.getAndIncrement(); }
    public static void _bindTexture(int id) { bound = id; }
    public static void _texParameter(int target, int name, int value) {}
    public static void _deleteTexture(int id) { if (bound == id) bound = 0; }

    public enum SourceFactor { ONE, SRC_ALPHA, ZERO }
    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA, ZERO }
}
