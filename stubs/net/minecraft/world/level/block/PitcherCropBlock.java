// Stand-in for Minecraft's net.minecraft.world.level.block.PitcherCropBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class PitcherCropBlock extends Block implements BonemealableBlock {
    public PitcherCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
