// Stand-in for Minecraft's net.minecraft.world.level.material.WaterFluid: water flows every 5 ticks, losing one level a
// block, makes new sources, and drops what it washes away.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class WaterFluid extends FlowingFluid {
    public WaterFluid() {
        super("water");
    }

    @Override
    protected Block block() {
        return Blocks.WATER;
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return 5;
    }

    @Override
    protected int getDropOff(LevelReader level) {
        return 1;
    }

    @Override
    protected boolean canConvertToSource(ServerLevel level) {
        // Minecraft follows a game rule here, on by default.
        return true;
    }

    @Override
    protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {
        Block.dropResources(state, level, pos, level.getBlockEntity(pos));
    }
}
