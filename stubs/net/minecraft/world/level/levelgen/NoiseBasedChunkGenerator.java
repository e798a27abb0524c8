// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: a generator with noise settings.
// Its terrain is built from the noise (the stand-in's noise is empty, so no block is set); a new chunk's first mobs are
// the creatures of its biome on the chunk's ground.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager,
            ChunkAccess chunk) {
        return buildTerrain(chunk, blender, randomState, structureManager, null, null, biomeSource.possibleBiomes());
    }

    private CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, WorldGenRegion carverRegion, Set<Holder<Biome>> possibleBiomes) {
        return CompletableFuture.completedFuture(chunk);
    }

    /** A few of the biome's creatures, each on the ground of a random column of the chunk (none where there is none). */
    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        ChunkAccess chunk = region.getCenterChunk();
        var level = region.getLevel();
        for (int i = 0; i < 4; i++) {
            int x = chunk.getPos().getMinBlockX() + level.getRandom().nextInt(16);
            int z = chunk.getPos().getMinBlockZ() + level.getRandom().nextInt(16);
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            if (y <= level.getMinY()) continue;
            NaturalSpawner.spawnCategoryForPosition(MobCategory.CREATURE, level, chunk, new BlockPos(x, y, z),
                    (type, l, pos, c) -> true, (mob, c) -> {});
        }
    }
}
