// Stand-in for Minecraft's net.minecraft.world.entity.Display: a display entity; BlockDisplay holds its block state.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Display extends Entity {
    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() {
            return blockState;
        }

        public void setBlockState(BlockState state) {
            this.blockState = state;
        }
    }
}
