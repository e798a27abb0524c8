// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a stack of transforms (kept, never drawn).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Axis;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/**
 * Each Pose in this stub holds only the position matrix. Minecraft's Pose also carries a normal
 * matrix, which pushPose copies and which translate, scale and mulPose keep in step.
 */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(poses.peek().pose)));
    }

    public void popPose() {
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        poses.peek().pose.translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.peek().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        poses.peek().pose.scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        poses.peek().pose.rotate(rotation);
    }

    public void rotateDegrees(Axis axis, float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }

    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
