// Stand-in for Minecraft's net.minecraft.world.entity.monster.Ghast: a flying mob that targets the nearest player
// within 64 blocks and, while it sees it, charges a fireball (GhastShootFireballGoal): at 10 ticks it warns, at 20 it
// shoots a large fireball, then waits 40 ticks.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Ghast extends Mob implements Enemy {
    private boolean charging;

    public Ghast(EntityType<? extends Ghast> type, Level level) {
        super(type, level);
        setNoGravity(true);
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE).setBaseValue(64.0);
    }

    @Override
    protected void registerGoals() {
        // Only these two goals: the real Ghast also floats about at random and turns to face its
        // target, which this stub never does.
        goalSelector.addGoal(7, new GhastShootFireballGoal(this));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    static class GhastShootFireballGoal extends Goal {
        private final Ghast ghast;
        public int chargeTime;

        GhastShootFireballGoal(Ghast ghast) {
            this.ghast = ghast;
        }

        @Override
        public boolean canUse() {
            return ghast.getTarget() != null;
        }

        @Override
        public void start() {
            chargeTime = 0;
        }

        @Override
        public void stop() {
            ghast.setCharging(false);
        }

        @Override
        public void tick() {
            LivingEntity target = ghast.getTarget();
            if (target != null && ghast.distanceToSqr(target) < 64.0 * 64.0 && ghast.hasLineOfSight(target)) {
                chargeTime++;
                if (chargeTime == 10) ghast.playSound(SoundEvents.GHAST_WARN, 10.0F, 1.0F);
                if (chargeTime == 20 && ghast.level() instanceof ServerLevel level) {
                    Vec3 view = ghast.getViewVector(1.0F);
                    Vec3 toward = new Vec3(target.getX() - (ghast.getX() + view.x * 4.0), target.getY(0.5) - (0.5 + ghast.getY(0.5)),
                            target.getZ() - (ghast.getZ() + view.z * 4.0));
                    // Power fixed at 1; the real goal uses the ghast's stored explosion power and
                    // also plays a shooting sound.
                    LargeFireball fireball = new LargeFireball(level, ghast, toward.normalize(), 1);
                    fireball.setPos(ghast.getX() + view.x * 4.0, ghast.getY(0.5) + 0.5, ghast.getZ() + view.z * 4.0);
                    level.addFreshEntity(fireball);
                    chargeTime = -40;
                }
            } else if (chargeTime > 0) {
                chargeTime--;
            }
            ghast.setCharging(chargeTime > 10);
        }
    }
}
