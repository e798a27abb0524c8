// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: which chunks may hold a structure start.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    public BlockPos getLocatePos(ChunkPos chunk) {
        return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ());
    }
}
