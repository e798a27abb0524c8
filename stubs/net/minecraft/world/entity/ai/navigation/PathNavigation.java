// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: remembers where a mob was sent; no pathfinding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    private final Mob mob;
    private Path path;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public Path createPath(BlockPos target, int accuracy) {
        return null;
    }

    public boolean moveTo(Path path, double speed) {
        this.path = path;
        return path != null;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return false;
    }

    public boolean isDone() {
        return path == null;
    }

    public void stop() {
        this.path = null;
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public Path createPath(Entity target, int accuracy) {
        return createPath(target.blockPosition(), accuracy);
    }

    public boolean moveTo(Entity target, double speed) {
        return false;
    }
}
