// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge: a
// wind charge; an entity it hits takes 1, and it bursts where it hits (a block: onHitBlock).
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class AbstractWindCharge extends AbstractHurtingProjectile {
    public AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }

    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, LivingEntity owner, Vec3 movement, Level level) {
        super(type, owner, movement, level);
    }

    /** At (x, y, z), thrown by the owner. */
    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level, Entity owner, double x, double y, double z) {
        this(type, level);
        setOwner(owner);
        setPos(x, y, z);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (level() instanceof ServerLevel level) hit.getEntity().hurtServer(level, damageSources().thrown(this, getOwner()), 1.0F);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        // Gone with no burst, while Minecraft's wind charge bursts on any hit and knocks nearby
        // entities back.
        if (!level().isClientSide()) discard();
    }
}
