// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.TemptGoal: the mob follows the nearest player within its tempt
// range who holds an item it is tempted by (shouldFollow), up to two and a half blocks away.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class TemptGoal extends Goal {
    private final TargetingConditions targetingConditions;
    protected final Mob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    protected Player player;

    /**
     * canScare is ignored and no flags are set, unlike the game's TemptGoal.
     */
    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
        this.targetingConditions = TargetingConditions.forNonCombat().selector((who, level) -> shouldFollow(who));
    }

    @Override
    public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        TargetingConditions conditions = targetingConditions.range(mob.getAttributeValue(Attributes.TEMPT_RANGE));
        player = null;
        for (Player p : level.players()) {
            if (conditions.test(level, mob, p) && (player == null || mob.distanceToSqr(p) < mob.distanceToSqr(player))) player = p;
        }
        return player != null;
    }

    private boolean shouldFollow(LivingEntity who) {
        return items.test(who.getMainHandItem()) || items.test(who.getOffhandItem());
    }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        mob.lookAt(player, 30.0F, 30.0F);
        if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(player, speedModifier);
    }

    public boolean isRunning() {
        return player != null;
    }
}
