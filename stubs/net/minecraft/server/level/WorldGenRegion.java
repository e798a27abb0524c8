// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: the area a chunk is generated in, round that chunk.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ServerLevel getLevel() { return level; }

    /** The chunk being generated. */
    public ChunkAccess getCenterChunk() { return center; }
}
