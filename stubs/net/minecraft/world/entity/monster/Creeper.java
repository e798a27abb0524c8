// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: it closes in on its target and, within three
// blocks, swells (SwellGoal); the fuse sound plays as the swell starts, and at maxSwell ticks it explodes (power 3, 6
// when charged by lightning) and is gone; out of reach it shrinks back.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swell;
    private int maxSwell = 30;
    private int swellDir = -1;
    private boolean powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new SwellGoal(this));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        addPlayerTarget();
    }

    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int dir) {
        this.swellDir = dir;
    }

    public boolean isPowered() {
        return powered;
    }

    @Override
    public void tick() {
        if (isAlive() && !level().isClientSide()) {
            int dir = getSwellDir();
            if (dir > 0 && swell == 0) playSound(SoundEvents.CREEPER_PRIMED, 1.0F, 0.5F);
            swell += dir;
            if (swell < 0) swell = 0;
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    /** A creeper's touch does no harm: it explodes instead. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return true;
    }

    private void explodeCreeper() {
        if (level() instanceof ServerLevel level) {
            level.explode(this, getX(), getY(), getZ(), 3.0F * (powered ? 2.0F : 1.0F), false, Level.ExplosionInteraction.MOB);
            // Minecraft's creeper also leaves a cloud of its active effects here; this stub does
            // not.
            discard();
        }
    }

    @Override
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        super.thunderHit(level, lightning);
        this.powered = true;
    }

    /** Swells while its target is within three blocks (seven once started) and in sight; else shrinks back. */
    static class SwellGoal extends Goal {
        private final Creeper creeper;

        SwellGoal(Creeper creeper) {
            this.creeper = creeper;
        }

        @Override
        public boolean canUse() {
            LivingEntity target = creeper.getTarget();
            return creeper.getSwellDir() > 0 || target != null && creeper.distanceToSqr(target) < 9.0;
        }

        @Override
        public void start() {
            creeper.getNavigation().stop();
        }

        @Override
        public void tick() {
            LivingEntity target = creeper.getTarget();
            if (target == null || creeper.distanceToSqr(target) > 49.0 || !creeper.hasLineOfSight(target)) creeper.setSwellDir(-1);
            else creeper.setSwellDir(1);
        }
    }
}
