// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedAttackGoal: the mob closes to its attack radius
// and shoots at its target (performRangedAttack) every attackIntervalMin to attackIntervalMax ticks while it sees it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedAttackGoal extends Goal {
    private final Mob mob;
    private final RangedAttackMob rangedAttackMob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final int attackIntervalMax;
    private final float attackRadius;
    private int attackTime = -1;

    /**
     * Sets no goal flags, unlike the game's RangedAttackGoal, which marks itself MOVE and LOOK.
     */
    public RangedAttackGoal(RangedAttackMob mob, double speedModifier, int attackIntervalMin, int attackIntervalMax, float attackRadius) {
        this.rangedAttackMob = mob;
        this.mob = (Mob) mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackIntervalMax = attackIntervalMax;
        this.attackRadius = attackRadius;
    }

    @Override
    public boolean canUse() {
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        attackTime = -1;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target != null) {
            double d = mob.distanceToSqr(target);
            boolean seen = mob.hasLineOfSight(target);
            mob.lookAt(target, 30.0F, 30.0F);
            // Stops on the first tick in range and in sight; the game waits for five ticks of
            // sight.
            if (d <= attackRadius * attackRadius && seen) mob.getNavigation().stop();
            else mob.getNavigation().moveTo(target, speedModifier);
            if (--attackTime == 0 && seen) {
                float power = (float) Math.min(1.0, Math.max(0.1, Math.sqrt(d) / attackRadius));
                rangedAttackMob.performRangedAttack(target, power);
                attackTime = attackIntervalMin + (int) (Math.sqrt(d) / attackRadius * (attackIntervalMax - attackIntervalMin));
            } else if (attackTime < 0) {
                attackTime = attackIntervalMin + (int) (Math.sqrt(d) / attackRadius * (attackIntervalMax - attackIntervalMin));
            }
        }
    }
}
