// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeStorage: keeps the render types submitted for a
// frame (nothing is drawn), so what an entity is drawn in can be read.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.UvMapping;

import org.jspecify.annotations.Nullable;

/**
 * Keeps only the render type of each submission, in call order, in a live list that clear empties;
 * the game's storage keeps whole submissions to draw them.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<RenderType> submitted = new ArrayList<>();

    /** The render types submitted so far, in order. */
    public List<RenderType> submitted() {
        return submitted;
    }

    public void clear() {
        submitted.clear();
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, @Nullable TextureAtlasSprite sprite) {
        submitted.add(renderType);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, @Nullable UvMapping uvMapping, int tint) {
        submitted.add(renderType);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int outlineColor) {
        submitted.add(renderType);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        submitted.add(renderType);
    }
}
