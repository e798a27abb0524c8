// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: where a generator's biomes come from.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A generator's biomes, looked up by quart position.
 */
public abstract class BiomeSource {
    public abstract Set<Holder<Biome>> possibleBiomes();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, RandomState randomState);

    public BiomeResolver createUncachedResolver(RandomState randomState) {
        return (x, y, z) -> getNoiseBiome(x, y, z, randomState);
    }
}
