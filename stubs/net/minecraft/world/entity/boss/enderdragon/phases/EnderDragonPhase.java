// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase: the dragon's phases by id.
package net.minecraft.world.entity.boss.enderdragon.phases;

/**
 * Holds only id and name; Minecraft's phase also builds its phase instance and can be looked up by
 * id through getById.
 */
public final class EnderDragonPhase<T> {
    public static final EnderDragonPhase<Object> HOLDING_PATTERN = new EnderDragonPhase<>(0, "HoldingPattern");
    public static final EnderDragonPhase<Object> STRAFE_PLAYER = new EnderDragonPhase<>(1, "StrafePlayer");
    public static final EnderDragonPhase<Object> LANDING_APPROACH = new EnderDragonPhase<>(2, "LandingApproach");
    public static final EnderDragonPhase<Object> LANDING = new EnderDragonPhase<>(3, "Landing");
    public static final EnderDragonPhase<Object> TAKEOFF = new EnderDragonPhase<>(4, "Takeoff");
    public static final EnderDragonPhase<Object> SITTING_FLAMING = new EnderDragonPhase<>(5, "SittingFlaming");
    public static final EnderDragonPhase<Object> SITTING_SCANNING = new EnderDragonPhase<>(6, "SittingScanning");
    public static final EnderDragonPhase<Object> SITTING_ATTACKING = new EnderDragonPhase<>(7, "SittingAttacking");
    public static final EnderDragonPhase<Object> CHARGING_PLAYER = new EnderDragonPhase<>(8, "ChargingPlayer");
    public static final EnderDragonPhase<Object> DYING = new EnderDragonPhase<>(9, "Dying");
    public static final EnderDragonPhase<Object> HOVERING = new EnderDragonPhase<>(10, "Hover");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }
}
