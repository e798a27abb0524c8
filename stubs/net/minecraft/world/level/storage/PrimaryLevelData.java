// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: a world's name, difficulty, commands
// setting and respawn point.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private final String levelName;
    private Difficulty difficulty;
    private final boolean allowCommands;
    private final boolean hardcore;
    private LevelData.RespawnData spawn = LevelData.RespawnData.DEFAULT;

    public PrimaryLevelData(String levelName, Difficulty difficulty, boolean allowCommands, boolean hardcore) {
        this.levelName = levelName;
        this.difficulty = difficulty;
        this.allowCommands = allowCommands;
        this.hardcore = hardcore;
    }

    @Override
    public String getLevelName() {
        return levelName;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    public boolean isAllowCommands() {
        return allowCommands;
    }

    @Override
    public boolean isHardcore() {
        return hardcore;
    }

    /**
     * Always vanilla alone here, while the game reports whichever feature flags the world has on.
     */
    @Override
    public java.util.Set<net.minecraft.resources.Identifier> enabledFeatures() {
        return java.util.Set.of(net.minecraft.resources.Identifier.withDefaultNamespace("vanilla"));
    }

    @Override
    public ServerLevelData overworldData() {
        return this;
    }

    @Override
    public LevelData.RespawnData getRespawnData() {
        return spawn;
    }

    @Override
    public void setSpawn(LevelData.RespawnData spawn) {
        this.spawn = spawn;
    }
}
