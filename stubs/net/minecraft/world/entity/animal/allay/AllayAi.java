// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.AllayAi: the allay's liked player and deposit target.
package net.minecraft.world.entity.animal.allay;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public final class AllayAi {
    private AllayAi() {
    }

    /** The player the allay likes, when that player is online in the same level. */
    public static Optional<ServerPlayer> getLikedPlayer(LivingEntity allay) {
        if (!(allay.level() instanceof ServerLevel level)) return Optional.empty();
        Optional<UUID> liked = allay.getBrain().getMemory(MemoryModuleType.LIKED_PLAYER);
        return liked.map(level::getPlayerByUUID).filter(p -> p instanceof ServerPlayer).map(p -> (ServerPlayer) p);
    }

    /** Where the allay takes its item: to the liked player. */
    public static Optional<PositionTracker> getItemDepositPosition(LivingEntity allay) {
        return Optional.empty();
    }
}
