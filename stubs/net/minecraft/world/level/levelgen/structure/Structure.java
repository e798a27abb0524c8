// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a kind of structure, known by its type.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class Structure {
    /** What generating a structure start is given. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, RandomState randomState,
            ChunkPos chunkPos, long seed) {}

    public abstract StructureType<?> type();
}
