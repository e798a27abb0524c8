// Stand-in for Minecraft's net.minecraft.client.Camera: where the view is and where it looks.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float yRot;
    private float xRot;
    private final Frustum frustum = new Frustum(this);

    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public Quaternionf rotation() { return rotation; }

    /** The unit vector the camera looks along. */
    public Vector3fc forwardVector() {
        return rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
    }

    public Frustum getCullFrustum() { return frustum; }

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** Turns the camera: yaw and pitch in degrees, as an entity's yRot/xRot. */
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0.0F);
    }

    /** Places the camera at the camera entity's eyes, looking where it looks (once per frame). */
    public void alignWithEntity(float partialTick) {
        // Unlike the game's camera, there is no third-person step-back: the view always sits at
        // the eyes.
        Entity entity = Minecraft.getInstance().getCameraEntity();
        if (entity == null) return;
        setRotation(entity.getYRot(), entity.getXRot());
        Vec3 eye = entity.getEyePosition(partialTick);
        setPosition(eye.x, eye.y, eye.z);
    }
}
