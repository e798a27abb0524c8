// Stand-in for Minecraft's net.minecraft.world.level.block.CandleCakeBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Unlike the game's block, it has no LIT state.
 */
public class CandleCakeBlock extends Block {
    public CandleCakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
