// Stand-in for Minecraft's net.minecraft.world.entity.monster.Blaze: it hovers down slowly (aiStep) and attacks its
// target (BlazeAttackGoal): a touch in reach, else from range a charge (three seconds, charged) and a volley of three
// small fireballs, then a five-second rest.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Blaze extends Monster {
    private boolean charged;

    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(6.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new BlazeAttackGoal(this));
        addPlayerTarget();
    }

    /**
     * Only the slowed fall: the real Blaze also rises toward its target's height, which this stub
     * never does.
     */
    @Override
    public void aiStep() {
        if (!onGround() && getDeltaMovement().y < 0.0) setDeltaMovement(getDeltaMovement().multiply(1.0, 0.6, 1.0));
        super.aiStep();
    }

    public boolean isCharged() {
        return charged;
    }

    private void setCharged(boolean charged) {
        this.charged = charged;
    }

    static class BlazeAttackGoal extends Goal {
        private final Blaze blaze;
        private int attackStep;
        private int attackTime;

        BlazeAttackGoal(Blaze blaze) {
            this.blaze = blaze;
        }

        @Override
        public boolean canUse() {
            LivingEntity target = blaze.getTarget();
            // The real goal also checks that the blaze can attack the target; this stub does not.
            return target != null && target.isAlive();
        }

        @Override
        public void start() {
            attackStep = 0;
        }

        @Override
        public void stop() {
            blaze.setCharged(false);
        }

        @Override
        public void tick() {
            attackTime--;
            LivingEntity target = blaze.getTarget();
            if (target != null && blaze.level() instanceof ServerLevel level) {
                boolean seen = blaze.hasLineOfSight(target);
                double d = blaze.distanceToSqr(target);
                blaze.lookAt(target, 10.0F, 10.0F);
                if (d < 4.0) {
                    if (seen && attackTime <= 0) {
                        attackTime = 20;
                        blaze.doHurtTarget(level, target);
                    }
                    blaze.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
                } else if (d < 48.0 * 48.0 && seen) {
                    if (attackTime <= 0) {
                        attackStep++;
                        if (attackStep == 1) {
                            attackTime = 60;
                            blaze.setCharged(true);
                        } else if (attackStep <= 4) {
                            attackTime = 6;
                        } else {
                            attackTime = 100;
                            attackStep = 0;
                            blaze.setCharged(false);
                        }
                        if (attackStep > 1) {
                            // Aimed dead on: the real goal scatters each fireball more with
                            // distance and plays a shooting sound; this stub does neither.
                            Vec3 toward = new Vec3(target.getX() - blaze.getX(), target.getY(0.5) - blaze.getY(0.5), target.getZ() - blaze.getZ());
                            SmallFireball fireball = new SmallFireball(level, blaze, toward.normalize());
                            fireball.setPos(fireball.getX(), blaze.getY(0.5) + 0.5, fireball.getZ());
                            level.addFreshEntity(fireball);
                        }
                    }
                } else {
                    blaze.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
                }
            }
        }
    }
}
