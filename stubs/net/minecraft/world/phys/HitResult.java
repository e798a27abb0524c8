// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: where a ray hit, and what kind of hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
