// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSource: biomes picked by climate noise. Each
// biome has a point in (temperature, humidity) and an offset; a place takes the biome whose point lies nearest its
// noise values. The noise is a plain seeded value noise over the columns (the game's is 3D and has more parameters); the
// points are the game's nether preset.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.RandomState;

public class MultiNoiseBiomeSource extends BiomeSource {
    /** A biome's place in the climate: the values where it is found, and its offset (a larger one makes it rarer). */
    public record Point(Holder<Biome> biome, float temperature, float humidity, float offset) {
        double distance(double t, double h) {
            return (t - temperature) * (t - temperature) + (h - humidity) * (h - humidity) + offset * offset;
        }
    }

    /** The noise cell, in quarts (4 blocks): climate changes across about 128 blocks. */
    private static final int CELL = 32;

    private final List<Point> points;

    public MultiNoiseBiomeSource(List<Point> points) {
        this.points = List.copyOf(points);
    }

    /** The preset minecraft:nether: nether wastes, soul sand valleys, crimson and warped forests, basalt deltas. */
    public static MultiNoiseBiomeSource nether(Registry<Biome> biomes) {
        return new MultiNoiseBiomeSource(List.of(
                new Point(biome(biomes, Biomes.NETHER_WASTES), 0.0F, 0.0F, 0.0F),
                new Point(biome(biomes, Biomes.SOUL_SAND_VALLEY), 0.0F, -0.5F, 0.0F),
                new Point(biome(biomes, Biomes.CRIMSON_FOREST), 0.4F, 0.0F, 0.0F),
                new Point(biome(biomes, Biomes.WARPED_FOREST), 0.0F, 0.5F, 0.375F),
                new Point(biome(biomes, Biomes.BASALT_DELTAS), -0.5F, 0.0F, 0.175F)));
    }

    private static Holder<Biome> biome(Registry<Biome> biomes, ResourceKey<Biome> key) {
        return biomes.get(key.identifier()).orElseThrow();
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> out = new LinkedHashSet<>();
        for (Point p : points) out.add(p.biome());
        return out;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, RandomState randomState) {
        double t = noise(randomState.seed(), quartX, quartZ);
        double h = noise(randomState.seed() + 1L, quartX, quartZ);
        Point best = points.getFirst();
        for (Point p : points) {
            if (p.distance(t, h) < best.distance(t, h)) best = p;
        }
        return best.biome();
    }

    /** Value noise in -1..1: a seeded value at each cell corner, blended smoothly between them. */
    private static double noise(long seed, int quartX, int quartZ) {
        int cx = Math.floorDiv(quartX, CELL), cz = Math.floorDiv(quartZ, CELL);
        double fx = smooth((quartX - cx * CELL) / (double) CELL), fz = smooth((quartZ - cz * CELL) / (double) CELL);
        double top = lerp(fx, corner(seed, cx, cz), corner(seed, cx + 1, cz));
        double bottom = lerp(fx, corner(seed, cx, cz + 1), corner(seed, cx + 1, cz + 1));
        return lerp(fz, top, bottom);
    }

    private static double corner(long seed, int x, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 29) * 0x94D049BB133111EBL;
        h ^= h >>> 32;
        return (h >>> 11) / (double) (1L << 53) * 2.0 - 1.0;
    }

    private static double smooth(double f) {
        return f * f * (3.0 - 2.0 * f);
    }

    private static double lerp(double f, double a, double b) {
        return a + f * (b - a);
    }
}
