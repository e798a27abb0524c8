// Stand-in for Minecraft's net.minecraft.util.RandomSource: a source of random numbers (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandomSource(new Random()); }

    static RandomSource create(long seed) { return new JavaRandomSource(new Random(seed)); }

    static RandomSource createNewThreadLocalInstance() { return create(); }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

    default double triangle(double mean, double spread) { return mean + spread * (nextDouble() - nextDouble()); }

    default float triangle(float mean, float spread) { return mean + spread * (nextFloat() - nextFloat()); }

    default void consumeCount(int n) { for (int i = 0; i < n; i++) nextInt(); }
}

final class JavaRandomSource implements RandomSource {
    private final Random random;

    JavaRandomSource(Random random) { this.random = random; }

    @Override public RandomSource fork() { return new JavaRandomSource(new Random(random.nextLong())); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
}
