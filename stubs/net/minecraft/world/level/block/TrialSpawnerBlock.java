// Stand-in for Minecraft's net.minecraft.world.level.block.TrialSpawnerBlock: a vanilla block whose block entity is a TrialSpawnerBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TrialSpawnerBlock extends BaseEntityBlock {
    public TrialSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The game's trial spawner drops nothing. */
    @Override
    protected net.minecraft.world.level.storage.loot.LootTable vanillaLootTable() {
        return net.minecraft.world.level.storage.loot.LootTable.EMPTY;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrialSpawnerBlockEntity(pos, state);
    }
}
