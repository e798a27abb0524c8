// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalFrameBlock: the end portal frame of a stronghold's portal room.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EndPortalFrameBlock extends Block {
    public EndPortalFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
