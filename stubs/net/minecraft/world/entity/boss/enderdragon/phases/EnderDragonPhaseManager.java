// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager: the dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private EnderDragonPhase<?> current = EnderDragonPhase.HOVERING;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
    }

    /**
     * Only stores it; Minecraft also ends and begins phase instances.
     */
    public void setPhase(EnderDragonPhase<?> phase) {
        this.current = phase;
    }

    public EnderDragonPhase<?> getCurrentPhaseType() {
        return current;
    }
}
