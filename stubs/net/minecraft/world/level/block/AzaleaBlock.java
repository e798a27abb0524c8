// Stand-in for Minecraft's net.minecraft.world.level.block.AzaleaBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AzaleaBlock extends Block implements BonemealableBlock {
    public AzaleaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
