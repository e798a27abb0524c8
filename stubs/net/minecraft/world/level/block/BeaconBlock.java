// Stand-in for Minecraft's net.minecraft.world.level.block.BeaconBlock: a vanilla block whose block entity is a BeaconBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlock extends BaseEntityBlock {
    public BeaconBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        // Unlike the game, the type is not checked; any block entity gets the ticker, which then
        // tests it.
        return (l, pos, s, be) -> {
            if (be instanceof BeaconBlockEntity beacon) BeaconBlockEntity.tick(l, pos, s, beacon);
        };
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BeaconBlockEntity(pos, state);
    }
}
