// Stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource: the 48-bit linear congruential random
// of java.util.Random.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements BitRandomSource {
    private long seed;
    private double nextNextGaussian;
    private boolean haveNextNextGaussian;

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public RandomSource fork() {
        return new LegacyRandomSource(nextLong());
    }

    @Override
    public void setSeed(long seed) {
        this.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
        this.haveNextNextGaussian = false;
    }

    @Override
    public int next(int bits) {
        // The game's class updates the seed atomically and throws when two threads use it at once;
        // this stub has no such check.
        seed = seed * 0x5DEECE66DL + 11L & 0xFFFFFFFFFFFFL;
        return (int) (seed >> 48 - bits);
    }

    @Override
    public double nextGaussian() {
        if (haveNextNextGaussian) {
            haveNextNextGaussian = false;
            return nextNextGaussian;
        }
        double v1;
        double v2;
        double s;
        do {
            v1 = 2.0 * nextDouble() - 1.0;
            v2 = 2.0 * nextDouble() - 1.0;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0 || s == 0.0);
        double m = Math.sqrt(-2.0 * Math.log(s) / s);
        nextNextGaussian = v2 * m;
        haveNextNextGaussian = true;
        return v1 * m;
    }
}
