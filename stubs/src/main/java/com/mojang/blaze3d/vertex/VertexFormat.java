// Stand-in for com.mojang.blaze3d.vertex.VertexFormat: holds only what vectoritems calls.
package com.mojang.blaze3d.vertex;

/**
 * A format here holds only a name and a byte size, with no list of vertex elements like the game's
 * VertexFormat.
 */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) { this.name = name; this.vertexSize = vertexSize; }

    public int getVertexSize() { return vertexSize; }
    @Override public String toString() { return name; }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), TRIANGLES(3), TRIANGLE_STRIP(3), TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;
        Mode(int n) { primitiveLength = n; }
    }
}
