// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: the end portal's block, a portal to another dimension.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.TeleportTransition;

import org.jspecify.annotations.Nullable;

public class EndPortalBlock extends Block implements Portal {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return null;
    }
}
