// Stand-in for Minecraft's net.minecraft.world.level.block.CauldronBlock: the empty cauldron, named by the mod's mixin only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CauldronBlock extends AbstractCauldronBlock {
    public CauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
