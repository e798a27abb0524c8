// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: the folder of saved worlds.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /**
     * Skips the game's folder checks and session lock, and only makes the folder.
     */
    public LevelStorageAccess validateAndCreateAccess(String levelId) throws IOException, net.minecraft.world.level.validation.ContentValidationException {
        Path dir = baseDir.resolve(levelId);
        Files.createDirectories(dir);
        return new LevelStorageAccess(levelId, dir);
    }

    /** Access to one saved world's folder; its name is kept in its level.dat, as the world's LevelName. */
    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path dir;

        LevelStorageAccess(String levelId, Path dir) {
            this.levelId = levelId;
            this.dir = dir;
        }

        public String getLevelId() {
            return levelId;
        }

        public Path getLevelPath(LevelResource resource) {
            return dir.resolve(resource.id()).normalize();
        }

        /**
         * Writes LevelName at the top of level.dat, not under its Data tag as the game does.
         */
        public void renameLevel(String name) throws IOException {
            Path file = dir.resolve("level.dat");
            net.minecraft.nbt.CompoundTag tag = Files.isRegularFile(file)
                    ? net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()) : new net.minecraft.nbt.CompoundTag();
            tag.putString("LevelName", name);
            net.minecraft.nbt.NbtIo.writeCompressed(tag, file);
        }

        @Override
        public void close() {
        }
    }
}
