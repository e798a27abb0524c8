// Stand-in for Minecraft's net.minecraft.client.model.geom.PartPose: a model part's offset and rotation.
package net.minecraft.client.model.geom;

/**
 * Has no scale, unlike Minecraft's PartPose.
 */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0, 0, 0);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
