// Stand-in for Minecraft's net.minecraft.core.dispenser.BlockSource: the dispenser a behaviour runs for.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's record, this one holds no dispenser block entity.
 */
public record BlockSource(ServerLevel level, BlockPos pos, BlockState state) {
}
