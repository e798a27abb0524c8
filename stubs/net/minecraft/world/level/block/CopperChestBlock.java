// Stand-in for Minecraft's net.minecraft.world.level.block.CopperChestBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CopperChestBlock extends ChestBlock {
    public CopperChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
