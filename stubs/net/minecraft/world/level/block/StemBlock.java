// Stand-in for Minecraft's net.minecraft.world.level.block.StemBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends Block implements BonemealableBlock {
    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
