// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement:
// starts at fixed positions on rings round the origin (strongholds).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(int distance, int spread, int count) {
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() {
        return distance;
    }

    public int spread() {
        return spread;
    }

    public int count() {
        return count;
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Checks the ring positions only, whereas Minecraft's placement also applies frequency
        // reduction and exclusion zones.
        return state.getRingPositionsFor(this).contains(new ChunkPos(chunkX, chunkZ));
    }
}
