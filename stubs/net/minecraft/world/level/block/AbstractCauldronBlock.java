// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractCauldronBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
