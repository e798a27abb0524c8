// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge: the wind
// charge a player throws (WindChargeItem), from its eyes.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class WindCharge extends AbstractWindCharge {
    public WindCharge(EntityType<? extends WindCharge> type, Level level) {
        super(type, level);
    }

    public WindCharge(Player player, Level level, double x, double y, double z) {
        super(EntityTypes.WIND_CHARGE, level, player, x, y, z);
    }
}
