// Stand-in for Minecraft's net.minecraft.world.entity.monster.Phantom: a flying mob that targets the nearest player,
// circles ten blocks above it and every few seconds swoops (PhantomSweepAttackGoal): it dives at its target, bites
// when it reaches it and climbs back to circle.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Phantom extends Mob implements Enemy {
    private enum AttackPhase { CIRCLE, SWOOP }

    private AttackPhase attackPhase = AttackPhase.CIRCLE;

    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
        setNoGravity(true);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(6.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.6);
        getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(64.0);
    }

    @Override
    protected void registerGoals() {
        // Without a target the real Phantom circles a fixed spot, and it picks players with its
        // own targeting goal; this stub does neither.
        goalSelector.addGoal(1, new PhantomAttackStrategyGoal());
        goalSelector.addGoal(2, new PhantomSweepAttackGoal());
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Circles above the target, and every five to ten seconds swoops. */
    class PhantomAttackStrategyGoal extends Goal {
        private int nextSweepTick;

        @Override
        public boolean canUse() {
            return getTarget() != null;
        }

        @Override
        public void start() {
            nextSweepTick = 100;
            attackPhase = AttackPhase.CIRCLE;
        }

        @Override
        public void tick() {
            LivingEntity target = getTarget();
            if (attackPhase == AttackPhase.CIRCLE && target != null) {
                double angle = tickCount * 0.05;
                getMoveControl().setWantedPosition(target.getX() + Math.cos(angle) * 8.0, target.getY() + 10.0,
                        target.getZ() + Math.sin(angle) * 8.0, 1.0);
                // The real goal plays a swoop sound as each swoop starts; this stub is silent.
                if (--nextSweepTick <= 0) {
                    attackPhase = AttackPhase.SWOOP;
                    nextSweepTick = 100 + random.nextInt(100);
                }
            }
        }
    }

    /** The swoop: dives at the target; once it touches it, it bites and goes back to circling. */
    class PhantomSweepAttackGoal extends Goal {
        @Override
        public boolean canUse() {
            return getTarget() != null && attackPhase == AttackPhase.SWOOP;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = getTarget();
            // The real goal also ends a swoop near a cat, or when the phantom is hurt or hits a
            // wall; this stub checks none of these.
            return target != null && target.isAlive() && attackPhase == AttackPhase.SWOOP
                    && !(target instanceof Player p && (p.isSpectator() || p.isCreative()));
        }

        @Override
        public void stop() {
            Phantom.this.attackPhase = AttackPhase.CIRCLE;
        }

        @Override
        public void tick() {
            LivingEntity target = Phantom.this.getTarget();
            if (target != null) {
                Phantom.this.getMoveControl().setWantedPosition(target.getX(), target.getY(0.5), target.getZ(), 1.0);
                if (Phantom.this.getBoundingBox().inflate(0.2).intersects(target.getBoundingBox())
                        && Phantom.this.level() instanceof ServerLevel level) {
                    Phantom.this.doHurtTarget(level, target);
                    Phantom.this.attackPhase = AttackPhase.CIRCLE;
                }
            }
        }
    }
}
