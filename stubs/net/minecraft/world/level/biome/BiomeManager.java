// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: looks biomes up by block position.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class BiomeManager {
    private final BiomeResolver source;

    public BiomeManager(BiomeResolver source) {
        this.source = source;
    }

    public BiomeManager withDifferentSource(BiomeResolver source) {
        return new BiomeManager(source);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // A plain shift, without Minecraft's seeded jitter between neighbouring quart cells.
        return source.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public Holder<Biome> getNoiseBiomeAtQuart(int x, int y, int z) {
        return source.getNoiseBiome(x, y, z);
    }
}
