// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: a tree of named parts with boxes and a pose.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ModelPart {
    /** One box, in the part's own units. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {}

    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = new LinkedHashMap<>(children);
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part and every part below it, depth first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart child : children.values()) out.addAll(child.getAllParts());
        return out;
    }

    public List<Cube> cubes() { return cubes; }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    /**
     * Scale is left unchanged here, but the game's loadPose also copies the pose's scale.
     */
    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1 || yScale != 1 || zScale != 1) poseStack.scale(xScale, yScale, zScale);
    }

    /** Every box corner, transformed by the pose, for sizing the model in a GUI slot. */
    public void getExtentsForGui(PoseStack poseStack, Consumer<Vector3fc> output) {
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (visible && !skipDraw) {
            for (Cube c : cubes) {
                for (int i = 0; i < 8; i++) {
                    Vector3f corner = new Vector3f(
                            ((i & 1) == 0 ? c.minX() : c.maxX()) / 16.0F,
                            ((i & 2) == 0 ? c.minY() : c.maxY()) / 16.0F,
                            ((i & 4) == 0 ? c.minZ() : c.maxZ()) / 16.0F);
                    poseStack.last().pose().transformPosition(corner);
                    output.accept(corner);
                }
            }
        }
        for (ModelPart child : children.values()) child.getExtentsForGui(poseStack, output);
        poseStack.popPose();
    }
}
