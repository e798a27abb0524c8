// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: an entity kind.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }
}
