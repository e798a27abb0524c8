// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: takes draw submissions (which draw nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.UvMapping;

import org.jspecify.annotations.Nullable;

/**
 * Every method has an empty default body, so NONE and any implementer that does not override one
 * drop that submission, whereas the game's collector queues submissions to be drawn.
 */
public interface SubmitNodeCollector {
    SubmitNodeCollector NONE = new SubmitNodeCollector() {};

    default SubmitNodeCollector order(int order) { return this; }

    default void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, @Nullable TextureAtlasSprite sprite) {}

    default void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, @Nullable UvMapping uvMapping, int tint) {}

    default <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int outlineColor) {}

    default void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {}

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
