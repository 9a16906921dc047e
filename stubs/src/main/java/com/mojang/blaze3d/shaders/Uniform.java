// Stand-in for com.mojang.blaze3d.shaders.Uniform: holds only what vectoritems calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final float[] values = new float[4];

    public Uniform(String name) { this.name = name; }

    public String getName() { return name; }
    public void set(float v) { values[0] = v; }
    /**
     * Stored only; the game uploads these to GL.
     */
    public void set(float a, float b, float c) { values[0] = a; values[1] = b; values[2] = c; }
    public float[] values() { return values; }
}
