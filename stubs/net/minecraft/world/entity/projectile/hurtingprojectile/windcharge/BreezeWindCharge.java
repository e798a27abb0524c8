// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.BreezeWindCharge: the
// wind charge a breeze shoots.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BreezeWindCharge extends AbstractWindCharge {
    public BreezeWindCharge(EntityType<? extends BreezeWindCharge> type, Level level) {
        super(type, level);
    }

    public BreezeWindCharge(Breeze breeze, Vec3 movement, Level level) {
        super(EntityTypes.BREEZE_WIND_CHARGE, breeze, movement, level);
    }
}
