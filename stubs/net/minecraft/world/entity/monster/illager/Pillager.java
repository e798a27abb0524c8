// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Pillager: an entity kind.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Pillager extends Raider {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    /**
     * Plain field here; the game keeps it in synced data.
     */
    private boolean chargingCrossbow;

    public boolean isChargingCrossbow() {
        return chargingCrossbow;
    }

    public void setChargingCrossbow(boolean charging) {
        this.chargingCrossbow = charging;
    }
}
