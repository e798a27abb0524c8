// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: the saved data of a server level.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
}
