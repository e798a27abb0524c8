// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: the area a chunk is generated in.
package net.minecraft.server.level;

public class WorldGenRegion {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() { return level; }
}
