// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: a level blocks can be set in (fluids spread through it).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean setBlockAndUpdate(BlockPos pos, BlockState state);
}
