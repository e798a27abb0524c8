// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: every few ticks the
// mob takes the nearest entity of the class (players: survival ones) within its follow range as its target, and keeps
// it while it stays alive, targetable and within twice that range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    private final boolean mustSee;
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.mustSee = mustSee;
    }

    private double range() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(10) != 0 || !(mob.level() instanceof ServerLevel level)) return false;
        TargetingConditions conditions = TargetingConditions.forCombat().range(range());
        List<LivingEntity> candidates = new ArrayList<>();
        // Non-player targets are searched in a box inflated by the follow range on every axis; the
        // game's box is only four blocks high.
        if (targetType == Player.class || Player.class.isAssignableFrom(targetType)) candidates.addAll(level.players());
        else candidates.addAll(level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range())));
        target = null;
        for (LivingEntity e : candidates) {
            if (targetType.isInstance(e) && conditions.test(level, mob, e) && (!mustSee || mob.hasLineOfSight(e))
                    && (target == null || mob.distanceToSqr(e) < mob.distanceToSqr(target))) target = e;
        }
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        if (current == null || !(mob.level() instanceof ServerLevel level)) return false;
        // The game drops the target beyond the follow range itself, not twice it.
        return TargetingConditions.forCombat().range(range() * 2.0).test(level, mob, current);
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}
