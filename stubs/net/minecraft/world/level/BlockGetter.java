// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: written from the mod's calls only.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Null unless overridden; Minecraft declares this method abstract.
     */
    default BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }
}
