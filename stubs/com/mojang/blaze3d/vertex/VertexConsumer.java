// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer: takes vertices (and draws nothing).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);
}
