// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement: one start
// per spacing x spacing region of chunks, at a seeded random chunk of the region.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public int salt() {
        return salt;
    }

    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, spacing);
        int rz = Math.floorDiv(chunkZ, spacing);
        java.util.Random random = new java.util.Random(rx * 341873128712L + rz * 132897987541L + seed + salt);
        int range = spacing - separation;
        // Always a linear spread, whereas Minecraft also offers a triangular spread_type,
        // averaging two draws per axis.
        return new ChunkPos(rx * spacing + random.nextInt(range), rz * spacing + random.nextInt(range));
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return p.x() == chunkX && p.z() == chunkZ;
    }
}
