// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatusTasks: the steps a chunk goes through as it
// is made, in the game's order: structure starts, noise (terrain), features (decoration), then its first mobs. A saved
// chunk keeps no structure starts in the stand-in's save, so they are worked out again (from the seed) as it loads.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {}

    /** Generates the chunk just made in the level (all of it when new, only its structure starts when saved before). */
    public static void generate(ServerLevel level, ChunkAccess chunk, boolean isNew) {
        ServerChunkCache source = level.getChunkSource();
        ChunkGenerator generator = source.getGenerator();
        generator.createStructures(level.registryAccess(), source.getGeneratorState(), level.structureManager(), chunk,
                level.getStructureTemplateManager(), level.dimension());
        if (!isNew) return;
        generator.fillFromNoise(new Blender(), source.randomState(), level.structureManager(), chunk).join();
        generator.applyBiomeDecoration(level, chunk, level.structureManager());
        generator.spawnOriginalMobs(new WorldGenRegion(level, chunk));
    }
}
