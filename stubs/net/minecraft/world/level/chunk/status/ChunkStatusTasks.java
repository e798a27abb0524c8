// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatusTasks: the steps a chunk goes through as it
// is made, in the game's order: structure starts, noise (terrain), features (decoration), then its first mobs. A saved
// chunk is not made again: its structure starts and references are read back from the level's save.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {}

    /** Generates the chunk just made in the level when new; one saved before has its structures read back. */
    public static void generate(ServerLevel level, ChunkAccess chunk, boolean isNew) {
        if (!isNew) {
            level.readStructures((net.minecraft.world.level.chunk.LevelChunk) chunk);
            return;
        }
        ServerChunkCache source = level.getChunkSource();
        ChunkGenerator generator = source.getGenerator();
        generator.createStructures(level.registryAccess(), source.getGeneratorState(), level.structureManager(), chunk,
                level.getStructureTemplateManager(), level.dimension());
        generator.fillFromNoise(new Blender(), source.randomState(), level.structureManager(), chunk).join();
        generator.applyBiomeDecoration(level, chunk, level.structureManager());
        generator.spawnOriginalMobs(new WorldGenRegion(level, chunk));
    }
}
