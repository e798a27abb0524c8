// Stand-in for Minecraft's net.minecraft.world.level.block.MultifaceBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This stub has no per-face properties, unlike Minecraft's.
 */
public class MultifaceBlock extends Block {
    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
