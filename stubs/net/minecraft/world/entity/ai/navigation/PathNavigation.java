// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: no pathfinding; a path is the
// straight way to its target, and each tick the mob's move control is sent on toward the target (a block, or an
// entity it follows) until it is within a block of it.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Path path;
    private Entity following;
    private double speed;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Ignores accuracy and obstacles; Minecraft's pathfinder may give null.
     */
    public Path createPath(BlockPos target, int accuracy) {
        return target == null ? null : new Path(List.of(target), target, true);
    }

    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.following = null;
        this.speed = speed;
        return path != null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 0), speed);
    }

    public boolean isDone() {
        return path == null;
    }

    public void stop() {
        this.path = null;
        this.following = null;
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public Path createPath(Entity target, int accuracy) {
        return createPath(target.blockPosition(), accuracy);
    }

    public boolean moveTo(Entity target, double speed) {
        boolean moving = moveTo(createPath(target, 0), speed);
        // Follows the entity as it moves; Minecraft's path ends where the entity stood.
        this.following = target;
        return moving;
    }

    /** Sends the move control toward the target; the path is done within a block of it (or when its entity is gone). */
    public void tick() {
        if (path == null) return;
        if (following != null && !following.isAlive()) {
            stop();
            return;
        }
        Vec3 to = following != null ? following.position() : Vec3.atBottomCenterOf(path.getTarget());
        double dx = to.x - mob.getX(), dz = to.z - mob.getZ();
        if (dx * dx + dz * dz < 1.0 && Math.abs(to.y - mob.getY()) < 2.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(to.x, to.y, to.z, speed);
    }
}
