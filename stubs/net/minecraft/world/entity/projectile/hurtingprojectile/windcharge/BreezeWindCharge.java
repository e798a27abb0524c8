// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge: an entity kind.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BreezeWindCharge extends AbstractWindCharge {
    public BreezeWindCharge(EntityType<? extends BreezeWindCharge> type, Level level) {
        super(type, level);
    }
}
