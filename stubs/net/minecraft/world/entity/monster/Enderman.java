// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enderman: it turns on a player who stares at it
// (isBeingStaredBy), then closes in and hits; it teleports at random (teleport()) when hurt by a projectile and
// toward its target when that is far, landing on the first ground below the spot picked.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Enderman extends Monster {
    public Enderman(EntityType<? extends Enderman> type, Level level) {
        super(type, level);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(7.0);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
        setHealth(getMaxHealth());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.3);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
    }

    /** Looks for a player staring at it within 64 blocks; far from its target, it teleports toward it now and then. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Unlike Minecraft, water does this enderman no harm, and it never teleports at random in
        // daylight.
        if (getTarget() == null) {
            for (Player player : level.players()) {
                if (!player.isSpectator() && !player.isCreative() && distanceToSqr(player) < 64.0 * 64.0 && isBeingStaredBy(player)) {
                    setTarget(player);
                    break;
                }
            }
        } else if (!getTarget().isAlive()) {
            setTarget(null);
        } else if (distanceToSqr(getTarget()) > 256.0 && random.nextInt(30) == 0) {
            Vec3 toward = getTarget().position().subtract(position()).normalize().scale(16.0);
            teleport(getX() + toward.x + (random.nextDouble() - 0.5) * 8.0, getY() + random.nextInt(16) - 8.0,
                    getZ() + toward.z + (random.nextDouble() - 0.5) * 8.0);
        }
    }

    /** Whether the player looks straight at its head, within a narrow cone. */
    boolean isBeingStaredBy(Player player) {
        Vec3 view = player.getViewVector(1.0F).normalize();
        Vec3 toHead = new Vec3(getX() - player.getX(), getEyeY() - player.getEyeY(), getZ() - player.getZ());
        double distance = toHead.length();
        // Unlike Minecraft, a carved pumpkin on the player's head does not stop the stare here.
        return view.dot(toHead.normalize()) > 1.0 - 0.025 / distance && player.hasLineOfSight(this);
    }

    /** A projectile's hit is dodged: it teleports away instead. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (source.getDirectEntity() != source.getEntity() && source.getDirectEntity() != null) {
            for (int i = 0; i < 64; i++) if (teleport()) return false;
        }
        return super.hurtServer(level, source, damage);
    }

    /** A random teleport within 32 blocks. */
    protected boolean teleport() {
        if (level().isClientSide() || !isAlive()) return false;
        return teleport(getX() + (random.nextDouble() - 0.5) * 64.0, getY() + (random.nextInt(64) - 32),
                getZ() + (random.nextDouble() - 0.5) * 64.0);
    }

    /** Moves the enderman to the first ground below the place, if there is ground and room there; true when it moved. */
    public boolean teleport(double x, double y, double z) {
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, y, z).mutable();
        while (pos.getY() > level().getMinY() && level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) pos.move(0, -1, 0);
        if (level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) return false;
        double fromX = getX(), fromY = getY(), fromZ = getZ();
        teleportTo(x, pos.getY() + 1.0, z);
        if (!level().noCollision(this) || level().containsAnyLiquid(getBoundingBox())) {
            teleportTo(fromX, fromY, fromZ);
            return false;
        }
        getNavigation().stop();
        return true;
    }
}
