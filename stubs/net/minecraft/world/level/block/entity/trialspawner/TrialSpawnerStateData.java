// Stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerStateData: written from the mod's calls only.
package net.minecraft.world.level.block.entity.trialspawner;

public class TrialSpawnerStateData {
    public record Packed() {}
}
