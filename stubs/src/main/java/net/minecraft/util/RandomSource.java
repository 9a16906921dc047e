// Stand-in for net.minecraft.util.RandomSource: holds only what vectoritems calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    /**
     * Uses java.util.Random; the game returns a LegacyRandomSource and seeds the no-argument form
     * with a unique seed, not nanoTime.
     */
    static RandomSource create() { return create(System.nanoTime()); }
    static RandomSource create(long seed) { return new JavaRandom(seed); }

    final class JavaRandom implements RandomSource {
        private final Random r;
        JavaRandom(long seed) { r = new Random(seed); }
        @Override public void setSeed(long seed) { r.setSeed(seed); }
        @Override public int nextInt() { return r.nextInt(); }
        @Override public int nextInt(int bound) { return r.nextInt(bound); }
        @Override public long nextLong() { return r.nextLong(); }
        @Override public boolean nextBoolean() { return r.nextBoolean(); }
        @Override public float nextFloat() { return r.nextFloat(); }
        @Override public double nextDouble() { return r.nextDouble(); }
        @Override public double nextGaussian() { return r.nextGaussian(); }
    }
}
