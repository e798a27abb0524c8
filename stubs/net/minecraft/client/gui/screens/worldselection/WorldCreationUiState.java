// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationUiState: the new world's settings.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.Nullable;

public class WorldCreationUiState {
    private String name = "New World";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean allowCommands;
    private boolean generateStructures = true;
    private String seed = "";
    private final List<WorldTypeEntry> normalPresetList = new ArrayList<>();
    private @Nullable WorldTypeEntry worldType;
    private final GameRules gameRules;

    /** The world types offered are the world presets of the minecraft:normal tag, as the data pack reads them. */
    public WorldCreationUiState(GameRules gameRules) {
        this.gameRules = gameRules;
        RegistryAccess.DEFAULT.lookupOrThrow(Registries.WORLD_PRESET).getTagOrEmpty(TagKey.create(Registries.WORLD_PRESET,
                Identifier.withDefaultNamespace("normal"))).forEach(preset -> normalPresetList.add(new WorldTypeEntry(preset)));
    }

    public String getName() { return name; }
    /**
     * The game's setters also notify the screen's listeners of each change, but these only store
     * the value.
     */
    public void setName(String name) { this.name = name; }
    public SelectedGameMode getGameMode() { return gameMode; }
    public void setGameMode(SelectedGameMode gameMode) { this.gameMode = gameMode; }
    /**
     * In the game, a hardcore world reads back as hard difficulty, but here the stored difficulty
     * comes back unchanged.
     */
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public boolean isAllowCommands() { return allowCommands; }
    public void setAllowCommands(boolean allowCommands) { this.allowCommands = allowCommands; }
    public boolean isGenerateStructures() { return generateStructures; }
    public void setGenerateStructures(boolean generateStructures) { this.generateStructures = generateStructures; }
    public String getSeed() { return seed; }
    public void setSeed(String seed) { this.seed = seed; }
    public List<WorldTypeEntry> getNormalPresetList() { return normalPresetList; }
    public @Nullable WorldTypeEntry getWorldType() { return worldType; }
    public void setWorldType(WorldTypeEntry worldType) { this.worldType = worldType; }
    public GameRules getGameRules() { return gameRules; }

    public enum SelectedGameMode {
        SURVIVAL, HARDCORE, CREATIVE, DEBUG
    }

    /** A world type choice; its preset is null for the custom entry. */
    public record WorldTypeEntry(@Nullable Holder<?> preset) {}
}
