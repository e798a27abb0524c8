// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge: an entity kind.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;

public class AbstractWindCharge extends AbstractHurtingProjectile {
    public AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }
}
