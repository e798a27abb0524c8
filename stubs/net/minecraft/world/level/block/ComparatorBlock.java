// Stand-in for Minecraft's net.minecraft.world.level.block.ComparatorBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ComparatorBlock extends Block {
    public ComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
