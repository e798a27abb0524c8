// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile: an entity kind.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class AbstractHurtingProjectile extends Projectile {
    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    public double accelerationPower = 0.1;
}
