// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: a box is visible when it lies in front of the camera.
package net.minecraft.client.renderer.culling;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public class Frustum {
    private final Camera camera;

    public Frustum(Camera camera) {
        this.camera = camera;
    }

    /**
     * Only the camera's front plane is tested here, unlike the game's six-plane frustum.
     */
    public boolean isVisible(AABB box) {
        Vec3 eye = camera.position();
        Vector3fc f = camera.forwardVector();
        // The box is seen when any corner lies ahead of the camera plane.
        for (int i = 0; i < 8; i++) {
            double x = ((i & 1) == 0 ? box.minX : box.maxX) - eye.x;
            double y = ((i & 2) == 0 ? box.minY : box.maxY) - eye.y;
            double z = ((i & 4) == 0 ? box.minZ : box.maxZ) - eye.z;
            if (x * f.x() + y * f.y() + z * f.z() > 0) return true;
        }
        return false;
    }
}
