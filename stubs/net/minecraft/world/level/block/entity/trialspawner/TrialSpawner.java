// Stand-in for Minecraft's net.minecraft.world.level.block.entity.trialspawner.TrialSpawner: a trial spawner's logic and state.
package net.minecraft.world.level.block.entity.trialspawner;

public class TrialSpawner {
    private final TrialSpawnerStateData stateData = new TrialSpawnerStateData();

    public TrialSpawnerStateData getStateData() {
        return stateData;
    }
}
