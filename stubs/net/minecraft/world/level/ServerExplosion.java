// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: an explosion in a server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    public ServerLevel level() {
        return level;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }
}
