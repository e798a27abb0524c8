// Stand-in for Minecraft's net.minecraft.world.level.block.Portal: a block that takes an entity standing in it elsewhere.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

import org.jspecify.annotations.Nullable;

public interface Portal {
    /** Ticks an entity must stand in the portal before it is taken (0: at once). */
    default int getPortalTransitionTime(ServerLevel level, Entity entity) {
        return 0;
    }

    /** Where the entity goes from the portal at the position, or null when it goes nowhere. */
    @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);
}
