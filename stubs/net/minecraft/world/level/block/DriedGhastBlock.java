// Stand-in for Minecraft's net.minecraft.world.level.block.DriedGhastBlock: the dried ghast.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DriedGhastBlock extends Block {
    public DriedGhastBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
