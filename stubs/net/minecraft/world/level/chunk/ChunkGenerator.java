// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: makes a level's terrain; this one makes none
// (every column is empty), and reports its biomes through its biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The height of the generated surface in the column: the bottom of the level, as nothing is generated. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return level.getMinY();
    }

    /** The mobs of the category that may spawn at the position: those of its biome. */
    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(Level level, StructureManager structures,
            MobCategory category, BlockPos pos) {
        return level.getBiome(pos).value().getMobSettings().getMobs(category);
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }

    /**
     * The nearest start (within the radius, in chunks) of a structure of the set among the starts the level's chunks
     * keep, with its locate position; null when there is none.
     */
    public com.mojang.datafixers.util.Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> findNearestMapStructure(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            BlockPos pos, int radius, boolean skipKnownStructures) {
        com.mojang.datafixers.util.Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> best = null;
        double bestDist = Double.MAX_VALUE;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (net.minecraft.world.level.chunk.LevelChunk chunk : level.loadedChunks()) {
            if (Math.abs(chunk.getPos().x() - cx) > radius || Math.abs(chunk.getPos().z() - cz) > radius) continue;
            for (Holder<net.minecraft.world.level.levelgen.structure.Structure> holder : structures) {
                net.minecraft.world.level.levelgen.structure.StructureStart start = chunk.getStartForStructure(holder.value());
                if (start == null || !start.isValid()) continue;
                BlockPos at = new BlockPos(start.getChunkPos().getMinBlockX(), 0, start.getChunkPos().getMinBlockZ());
                double d = at.distSqr(new BlockPos(pos.getX(), 0, pos.getZ()));
                if (d < bestDist) {
                    bestDist = d;
                    best = com.mojang.datafixers.util.Pair.of(at, holder);
                }
            }
        }
        return best;
    }
}
