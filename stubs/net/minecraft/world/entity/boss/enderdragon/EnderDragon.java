// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: the ender dragon, 200 health; it
// hangs in the air where it is put (no gravity, no moves of its own). Dying in the End, it ends that level's dragon
// fight (EnderDragonFight.setDragonKilled).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
        setHealth(getMaxHealth());
        // No movement of its own here; in Minecraft its phases steer its flight.
        setNoGravity(true);
    }

    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel server && server.getDragonFight() != null) server.getDragonFight().setDragonKilled(this);
    }
}
