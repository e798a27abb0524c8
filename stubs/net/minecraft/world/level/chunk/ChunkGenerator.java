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
}
