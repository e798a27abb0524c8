// Stand-in for Minecraft's net.minecraft.world.level.block.SculkCatalystBlock: a vanilla block whose block entity is a
// SculkCatalystBlockEntity, ticking on the server.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SculkCatalystBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's catalyst, this stub has no bloom property and drops no experience when broken.
 */
public class SculkCatalystBlock extends BaseEntityBlock {
    public SculkCatalystBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return level instanceof net.minecraft.server.level.ServerLevel ? (l, pos, s, be) -> {
            if (be instanceof SculkCatalystBlockEntity catalyst) SculkCatalystBlockEntity.serverTick(l, pos, s, catalyst);
        } : null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SculkCatalystBlockEntity(pos, state);
    }
}
