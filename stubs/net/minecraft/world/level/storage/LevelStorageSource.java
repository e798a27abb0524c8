// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: written from the mod's calls only.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public class LevelStorageAccess implements AutoCloseable {
        @Override
        public void close() {}
    }
}
