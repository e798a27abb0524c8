// Stand-in for Minecraft's net.minecraft.world.level.block.DecoratedPotBlock: a vanilla block whose block entity is a DecoratedPotBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This stub defines no state properties, unlike the game's pot, which has facing, waterlogged and
 * cracked.
 */
public class DecoratedPotBlock extends BaseEntityBlock {
    public DecoratedPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DecoratedPotBlockEntity(pos, state);
    }
}
