// Stand-in for Minecraft's net.minecraft.world.level.block.SpawnerBlock: a vanilla block whose block entity is a SpawnerBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlock extends BaseEntityBlock {
    public SpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** On the server the spawner's block entity ticks (SpawnerBlockEntity.serverTick). */
    @Override
    public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        // The game also ticks spawners on the client (clientTick); this stub gives no client
        // ticker.
        return level instanceof net.minecraft.server.level.ServerLevel ? (l, pos, s, be) -> {
            if (be instanceof SpawnerBlockEntity spawner) SpawnerBlockEntity.serverTick(l, pos, s, spawner);
        } : null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpawnerBlockEntity(pos, state);
    }
}
