// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: an immutable 3D vector that really computes.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atLowerCornerOf(Vec3i pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    public static Vec3 atCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public static Vec3 upFromBottomCenterOf(Vec3i pos, double up) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + up, pos.getZ() + 0.5);
    }

    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Works in double with Math's trigonometry, so results can differ slightly from
        // Minecraft's, which uses float math and its own sine table.
        double yaw = Math.toRadians(-yRot) - Math.PI;
        double pitch = Math.toRadians(-xRot);
        double cosPitch = -Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(Vec3 o) {
        return add(o.x, o.y, o.z);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    public Vec3 subtract(Vec3 o) {
        return subtract(o.x, o.y, o.z);
    }

    public Vec3 vectorTo(Vec3 o) {
        return o.subtract(this);
    }

    public Vec3 scale(double f) {
        return new Vec3(x * f, y * f, z * f);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public Vec3 multiply(Vec3 o) {
        return multiply(o.x, o.y, o.z);
    }

    public Vec3 reverse() {
        return scale(-1.0);
    }

    public Vec3 normalize() {
        double len = length();
        return len < 1.0E-5 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double horizontalDistance() {
        return Math.sqrt(horizontalDistanceSqr());
    }

    public double horizontalDistanceSqr() {
        return x * x + z * z;
    }

    public double distanceTo(Vec3 o) {
        return Math.sqrt(distanceToSqr(o));
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 o) {
        return distanceToSqr(o.x, o.y, o.z);
    }

    public boolean closerThan(Position o, double distance) {
        return distanceToSqr(o.x(), o.y(), o.z()) < distance * distance;
    }

    public Vec3 lerp(Vec3 to, double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    public Vec3 with(Direction.Axis axis, double value) {
        return switch (axis) {
            case X -> new Vec3(value, y, z);
            case Y -> new Vec3(x, value, z);
            case Z -> new Vec3(x, y, value);
        };
    }

    public double get(Direction.Axis axis) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    public Vec3 relative(Direction direction, double length) {
        return add(direction.getStepX() * length, direction.getStepY() * length, direction.getStepZ() * length);
    }

    public Vec3 xRot(float angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }

    public Vec3 yRot(float angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
