// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: a generator with noise settings.
// Its terrain is built from the noise: with the End's settings, plainly, the End's main island (end stone round 0 0);
// other settings' noise is empty here, so no block is set. A new chunk's first mobs are the creatures of its biome on
// the chunk's ground.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /** The End's noise settings. */
    private static final Identifier END = Identifier.withDefaultNamespace("end");
    /** How far from 0 0 the End's main island reaches. */
    private static final int ISLAND_RADIUS = 80;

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
        // The blender, random state and structures are ignored, so terrain depends only on the
        // settings' id and the chunk's position.
        return buildTerrain(chunk, blender, randomState, structureManager, null, null, biomeSource.possibleBiomes());
    }

    /**
     * The chunk's terrain. In the End: end stone in every column within the island's radius of 0 0, its top at y 60 at
     * the rim rising to 65 in the middle, and thicker toward the middle (1 block at the rim, 7 in the middle).
     */
    private CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, WorldGenRegion carverRegion, Set<Holder<Biome>> possibleBiomes) {
        if (settings.is(END) && chunk instanceof LevelChunk terrain) {
            for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
                for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                    double in = ISLAND_RADIUS - Math.sqrt((double) x * x + (double) z * z);
                    if (in <= 0) continue;
                    int top = 60 + (int) (in / 16);
                    for (int y = top - (int) (in / 12); y <= top; y++) {
                        terrain.setBlockState(new BlockPos(x, y, z), Blocks.END_STONE.defaultBlockState(), 0);
                    }
                }
            }
        }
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
