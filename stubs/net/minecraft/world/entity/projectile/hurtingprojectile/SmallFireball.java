// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball: a blaze's fireball;
// an entity it hits (not one immune to fire) takes 5 and is set alight for five seconds.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends AbstractHurtingProjectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityTypes.SMALL_FIREBALL, owner, movement, level);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity target = hit.getEntity();
        if (level() instanceof ServerLevel level && !target.fireImmune()) {
            int fire = target.getRemainingFireTicks();
            target.setRemainingFireTicks(Math.max(fire, 100));
            // The fire stays even when this hurt fails, while Minecraft's puts the old fire time
            // back then; a block hit sets no fire here.
            target.hurtServer(level, damageSources().thrown(this, getOwner()), 5.0F);
        }
    }
}
