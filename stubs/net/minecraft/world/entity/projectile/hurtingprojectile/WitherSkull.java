// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull: a skull shot by a wither.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WitherSkull extends AbstractHurtingProjectile {
    private static final EntityType<WitherSkull> TYPE = EntityType.Builder.<WitherSkull>of(WitherSkull::new, MobCategory.MISC)
            .sized(0.3125F, 0.3125F).build(null);

    private boolean dangerous;

    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    public WitherSkull(Level level, LivingEntity owner, Vec3 movement) {
        // Only flies and is gone on a hit, while Minecraft's skull hurts and withers what it hits
        // and explodes.
        super(TYPE, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY(), owner.getZ());
        setDeltaMovement(movement);
    }

    public boolean isDangerous() {
        return dangerous;
    }

    public void setDangerous(boolean dangerous) {
        this.dangerous = dangerous;
    }
}
