// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: sends chunks to players (nothing to send here).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.List;

public class ChunkMap {
    /**
     * Does nothing here; the game's ChunkMap resends those chunks' biomes to the players watching
     * them.
     */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {}
}
