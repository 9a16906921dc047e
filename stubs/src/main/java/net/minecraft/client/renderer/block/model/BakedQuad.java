// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad: holds only what vectoritems calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/** Four vertices, 8 ints each: x, y, z (float bits), colour, u, v (float bits), light, normal. */
public class BakedQuad {
    private final int[] vertices;
    private final Direction direction;
    private final int tintIndex;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction) { this.vertices = vertices; this.tintIndex = tintIndex; this.direction = direction; }

    public int[] getVertices() { return vertices; }
    public Direction getDirection() { return direction; }
}
