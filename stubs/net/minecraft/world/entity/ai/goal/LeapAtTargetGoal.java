// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LeapAtTargetGoal: a mob on the ground two to four blocks
// from its target now and then leaps at it (start sets its motion: 0.4 toward the target, yd up).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LeapAtTargetGoal extends Goal {
    private final Mob mob;
    private LivingEntity target;
    private final float yd;

    public LeapAtTargetGoal(Mob mob, float yd) {
        this.mob = mob;
        this.yd = yd;
    }

    @Override
    public boolean canUse() {
        target = mob.getTarget();
        // Minecraft also refuses while the mob carries a rider.
        if (target == null || !mob.onGround()) return false;
        double d = mob.distanceToSqr(target);
        return d >= 4.0 && d <= 16.0 && mob.getRandom().nextInt(adjustedTickDelay(5)) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.onGround();
    }

    @Override
    public void start() {
        Vec3 motion = mob.getDeltaMovement();
        Vec3 toward = new Vec3(target.getX() - mob.getX(), 0.0, target.getZ() - mob.getZ());
        if (toward.lengthSqr() > 1.0E-7) toward = toward.normalize().scale(0.4).add(motion.scale(0.2));
        mob.setDeltaMovement(toward.x, yd, toward.z);
    }
}
