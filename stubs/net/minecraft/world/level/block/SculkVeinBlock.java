// Stand-in for Minecraft's net.minecraft.world.level.block.SculkVeinBlock: written from the mod's calls only.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SculkVeinBlock extends MultifaceBlock {
    public SculkVeinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
