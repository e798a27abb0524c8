// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlockEntity extends BlockEntity {
    public TrialSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.TRIAL_SPAWNER, pos, state);
    }

    /**
     * Never saved or loaded here, unlike Minecraft's, which stores its state.
     */
    private final net.minecraft.world.level.block.entity.trialspawner.TrialSpawner trialSpawner =
            new net.minecraft.world.level.block.entity.trialspawner.TrialSpawner();

    public net.minecraft.world.level.block.entity.trialspawner.TrialSpawner getTrialSpawner() {
        return trialSpawner;
    }
}
