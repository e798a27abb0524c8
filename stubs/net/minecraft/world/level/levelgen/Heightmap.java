// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the top non-air height of each column of a chunk.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }

    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** The lowest y above every block of the column (local x and z, 0..15). */
    public int getFirstAvailable(int x, int z) {
        return chunk.getHeight(type, x, z);
    }
}
