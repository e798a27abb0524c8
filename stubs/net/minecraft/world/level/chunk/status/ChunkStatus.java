// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: written from the mod's calls only.
package net.minecraft.world.level.chunk.status;

/**
 * Only three statuses, where the game defines many more.
 */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
