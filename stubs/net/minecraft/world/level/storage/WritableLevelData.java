// Stand-in for Minecraft's net.minecraft.world.level.storage.WritableLevelData: level data whose spawn can be set.
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
    void setSpawn(LevelData.RespawnData spawn);
}
