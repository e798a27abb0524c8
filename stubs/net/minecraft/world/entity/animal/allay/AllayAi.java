// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.AllayAi: the allay's liked player, its deposit
// place (the liked player), and its choice each tick of where it goes (updateActivity): to the wanted item it sensed,
// else, carrying items, to its deposit place.
package net.minecraft.world.entity.animal.allay;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.item.ItemEntity;

public final class AllayAi {
    private AllayAi() {
    }

    /** The player the allay likes, when that player is online in the same level. */
    public static Optional<ServerPlayer> getLikedPlayer(LivingEntity allay) {
        if (!(allay.level() instanceof ServerLevel level)) return Optional.empty();
        Optional<UUID> liked = allay.getBrain().getMemory(MemoryModuleType.LIKED_PLAYER);
        return liked.map(level::getPlayerByUUID).filter(p -> p instanceof ServerPlayer).map(p -> (ServerPlayer) p);
    }

    /** Where the allay takes its items: to the liked player. */
    public static Optional<PositionTracker> getItemDepositPosition(LivingEntity allay) {
        // Only the liked player is used here; in Minecraft a liked note block position, when the
        // allay holds one, comes first.
        return getLikedPlayer(allay).map(p -> new BlockPosTracker(p.blockPosition().above()));
    }

    /** Chooses where the allay goes this tick (its walk target), from what its brain holds now. */
    public static void updateActivity(Allay allay) {
        Optional<ItemEntity> wanted = allay.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_WANTED_ITEM);
        if (wanted.isPresent() && wanted.get().isAlive()) {
            allay.walkTo(new WalkTarget(wanted.get().blockPosition(), 1.0F, 0));
        } else if (!allay.getInventory().isEmpty()) {
            getItemDepositPosition(allay).ifPresentOrElse(at -> allay.walkTo(new WalkTarget(at, 1.0F, 2)),
                    () -> allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET));
        } else {
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }
}
