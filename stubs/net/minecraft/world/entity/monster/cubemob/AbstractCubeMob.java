// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.AbstractCubeMob (slimes and magma cubes): a cube
// of a size (its box, health and bite scale with it) that hops toward the nearest player, bites a player it touches
// when bigger than the smallest (dealDamage), and on death splits into two to four cubes of half its size
// (getSplitCount).
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractCubeMob extends Mob implements Enemy {
    private int size = 1;
    private int jumpDelay;

    public AbstractCubeMob(EntityType<? extends AbstractCubeMob> type, Level level) {
        super(type, level);
        setSize(1 << random.nextInt(3), true);
    }

    @Override
    protected void registerGoals() {
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size, boolean resetHealth) {
        this.size = Math.max(1, Math.min(size, 127));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(this.size * this.size);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(this.size);
        if (resetHealth) setHealth(getMaxHealth());
    }

    @Override
    public float getBbWidth() {
        return super.getBbWidth() * size;
    }

    @Override
    public float getBbHeight() {
        return super.getBbHeight() * size;
    }

    /** Hops toward its target when on the ground; bites the players it touches. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        LivingEntity target = getTarget();
        if (onGround() && target != null && --jumpDelay <= 0) {
            jumpDelay = 10 + random.nextInt(20);
            lookAt(target, 10.0F, 10.0F);
            double dx = target.getX() - getX(), dz = target.getZ() - getZ(), d = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
            setDeltaMovement(dx / d * 0.2, 0.42, dz / d * 0.2);
        }
        // In Minecraft a magma cube bites even at size one; here no cube of size one bites.
        if (size > 1) {
            for (Player player : level.players()) {
                if (getBoundingBox().intersects(player.getBoundingBox())) dealDamage(player);
            }
        }
    }

    /** Bites the target for its attack damage when it is alive, within reach and in sight. */
    protected void dealDamage(LivingEntity target) {
        if (isAlive() && isWithinMeleeAttackRange(target) && hasLineOfSight(target) && level() instanceof ServerLevel level) {
            target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    /** How many smaller cubes a dead one splits into. */
    protected int getSplitCount() {
        return 2 + random.nextInt(3);
    }

    /** Dying, a cube bigger than the smallest splits into cubes of half its size. */
    @Override
    public void remove(RemovalReason reason) {
        if (reason == RemovalReason.KILLED && size > 1 && isDeadOrDying() && level() instanceof ServerLevel level) {
            int count = getSplitCount();
            for (int i = 0; i < count; i++) {
                if (getType().create(level, EntitySpawnReason.TRIGGERED) instanceof AbstractCubeMob small) {
                    small.setSize(size / 2, true);
                    small.snapTo(getX() + (i % 2 - 0.5) * size / 4.0, getY() + 0.5, getZ() + (i / 2 - 0.5) * size / 4.0, random.nextFloat() * 360.0F, 0.0F);
                    level.addFreshEntity(small);
                }
            }
        }
        super.remove(reason);
    }
}
