// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: each tick it sets the mob's motion
// toward the wanted place at its movement speed (flying mobs, with no gravity, also up and down), facing the way; a
// walker does not step where the ground drops away more than three blocks (the void's edge).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public boolean hasWanted() {
        return hasWanted;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    public void tick() {
        if (!hasWanted) return;
        hasWanted = false;
        boolean flying = mob.isNoGravity();
        double dx = wantedX - mob.getX(), dy = flying ? wantedY - mob.getY() : 0.0, dz = wantedZ - mob.getZ();
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.1) return;
        double speed = Math.min(length, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier * 0.5);
        Vec3 step = new Vec3(dx / length * speed, dy / length * speed, dz / length * speed);
        // Turns at once; Minecraft turns at most 90 degrees a tick.
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Minecraft's MoveControl has no such edge check.
        if (!flying && mob.onGround() && dropsAway(step)) return;
        Vec3 v = mob.getDeltaMovement();
        mob.setDeltaMovement(step.x, flying ? step.y : v.y, step.z);
    }

    /** Whether a step this way would leave the mob with nothing under it for three blocks. */
    private boolean dropsAway(Vec3 step) {
        AABB box = mob.getBoundingBox().move(step.x * 4.0, 0.0, step.z * 4.0);
        return mob.level().noCollision(new AABB(box.minX, box.minY - 3.0, box.minZ, box.maxX, box.minY, box.maxZ));
    }
}
