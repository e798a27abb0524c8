// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: the biome at a quart position (block >> 2).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
}
