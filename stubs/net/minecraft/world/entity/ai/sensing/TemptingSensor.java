// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.TemptingSensor: the brain's sense of a player within
// its tempt range holding an item the mob is tempted by; doTick remembers the nearest one as TEMPTING_PLAYER.
package net.minecraft.world.entity.ai.sensing;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Not a Sensor here; it also keeps players riding the mob, which the game's sensor skips.
 */
public class TemptingSensor {
    private final Predicate<ItemStack> temptations;

    public TemptingSensor(Predicate<ItemStack> temptations) {
        this.temptations = temptations;
    }

    /**
     * Scans on every call; the game's sensor scans every 20 ticks.
     */
    public void tick(ServerLevel level, PathfinderMob mob) {
        doTick(level, mob);
    }

    protected void doTick(ServerLevel level, PathfinderMob mob) {
        TargetingConditions conditions = TargetingConditions.forNonCombat().range(mob.getAttributeValue(Attributes.TEMPT_RANGE));
        Player nearest = null;
        for (Player player : level.players()) {
            if (conditions.test(level, mob, player) && playerHoldingTemptation(mob, player)
                    && (nearest == null || mob.distanceToSqr(player) < mob.distanceToSqr(nearest))) nearest = player;
        }
        if (nearest != null) mob.getBrain().setMemory(MemoryModuleType.TEMPTING_PLAYER, nearest);
        else mob.getBrain().eraseMemory(MemoryModuleType.TEMPTING_PLAYER);
    }

    private boolean playerHoldingTemptation(PathfinderMob mob, Player player) {
        return temptations.test(player.getMainHandItem()) || temptations.test(player.getOffhandItem());
    }
}
