// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom: a random re-seeded per chunk or feature.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    private final RandomSource randomSource;

    public WorldgenRandom(RandomSource randomSource) {
        super(0L);
        this.randomSource = randomSource;
    }

    @Override
    public int next(int bits) {
        return randomSource instanceof BitRandomSource bits0 ? bits0.next(bits) : randomSource.nextInt() >>> 32 - bits;
    }

    @Override
    public void setSeed(long seed) {
        if (randomSource != null) randomSource.setSeed(seed);
    }

    /** Seeds for a chunk's large features: from the level seed and the chunk position. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed(chunkX * a ^ chunkZ * b ^ seed);
    }

    public void setLargeFeatureWithSalt(long seed, int regionX, int regionZ, int salt) {
        setSeed(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
    }
}
