// Stand-in for Minecraft's net.minecraft.world.level.block.NetherFungusBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NetherFungusBlock extends Block implements BonemealableBlock {
    public NetherFungusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
