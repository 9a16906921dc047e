// Stand-in for net.minecraft.client.renderer.LightTexture: holds only what vectoritems calls.
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {}

    public static final int FULL_BRIGHT = 15728880;

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
}
