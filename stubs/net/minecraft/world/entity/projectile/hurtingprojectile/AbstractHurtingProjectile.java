// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile: a
// projectile shot from its owner in a straight line (no gravity, no drag) that is gone once it hits.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class AbstractHurtingProjectile extends Projectile {
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    /** Shot from the owner's middle along the movement. */
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, level);
        setOwner(owner);
        snapTo(owner.getX(), owner.getY(0.5), owner.getZ(), owner.getYRot(), owner.getXRot());
        setDeltaMovement(movement.normalize());
    }

    public double accelerationPower = 0.1;

    @Override
    protected float getInertia() {
        // Always 1 in this stub, so nothing slows; in Minecraft the projectile keeps 0.95 of its
        // speed each tick.
        return 1.0F;
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide()) discard();
    }
}
