// Stand-in for Minecraft's net.minecraft.world.level.block.CauldronBlock: the empty cauldron; a pointed dripstone above
// drips water or lava into it (receiveStalactiteDrip), filling it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Unlike the game's cauldron, this one never fills from rain or snow.
 */
public class CauldronBlock extends AbstractCauldronBlock {
    public CauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected void receiveStalactiteDrip(BlockState state, Level level, BlockPos pos, Fluid fluid) {
        if (fluid == Fluids.WATER) {
            level.setBlockAndUpdate(pos, Blocks.WATER_CAULDRON.defaultBlockState());
            level.levelEvent(1047, pos, 0);
        } else if (fluid == Fluids.LAVA) {
            level.setBlockAndUpdate(pos, Blocks.LAVA_CAULDRON.defaultBlockState());
            level.levelEvent(1046, pos, 0);
        }
    }

    /** Stand-in only (the game reaches it through its fluid-drip lookup): a drip of the fluid arrives from above. */
    public static void drip(BlockState state, Level level, BlockPos pos, Fluid fluid) {
        if (state.getBlock() instanceof CauldronBlock cauldron) cauldron.receiveStalactiteDrip(state, level, pos, fluid);
    }
}
