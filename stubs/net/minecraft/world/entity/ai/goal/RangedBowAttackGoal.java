// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedBowAttackGoal: the mob closes to its attack
// radius, draws its bow and, fully drawn (20 ticks of use), shoots; then waits attackIntervalMin ticks.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
    }

    public void setMinAttackInterval(int ticks) {
        this.attackIntervalMin = ticks;
    }

    @Override
    public boolean canUse() {
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    @Override
    public void stop() {
        mob.stopUsingItem();
        mob.getNavigation().stop();
        attackTime = -1;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target != null) {
            boolean seen = mob.hasLineOfSight(target);
            mob.lookAt(target, 30.0F, 30.0F);
            if (mob.distanceToSqr(target) <= attackRadiusSqr && seen) mob.getNavigation().stop();
            else mob.getNavigation().moveTo(target, speedModifier);
            if (mob.isUsingItem()) {
                int pull = mob.getTicksUsingItem();
                // Drops the draw as soon as sight is lost; the game waits 60 ticks unseen, and
                // also strafes.
                if (!seen) {
                    mob.stopUsingItem();
                } else if (pull >= 20) {
                    mob.stopUsingItem();
                    mob.performRangedAttack(target, 1.0F);
                    attackTime = attackIntervalMin;
                }
            } else if (--attackTime <= 0 && seen) {
                mob.startUsingItem(InteractionHand.MAIN_HAND);
            }
        }
    }
}
