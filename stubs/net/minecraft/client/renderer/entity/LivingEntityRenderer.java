// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: a living entity's renderer with
// its model and layers; its texture picks the render type, and the model then each layer is submitted (nothing is drawn).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public List<RenderLayer<S, M>> layers() {
        return layers;
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.bodyRot = entity.getYBodyRot();
        state.yRot = entity.getYHeadRot() - entity.getYBodyRot();
        state.xRot = entity.getXRot();
        state.isBaby = entity.isBaby();
        state.deathTime = entity.getDeathTime();
    }

    /** The model, in the render type its texture gives, then each layer over it. */
    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        RenderType renderType = getRenderType(state, !state.isInvisible, false, state.outlineColor != 0);
        if (renderType != null) {
            // The model is neither posed nor animated first, unlike the game, which turns the pose
            // stack and runs the model's animation setup.
            collector.submitModel(model, state, poseStack, renderType, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        }
        for (RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
    }

    protected @Nullable RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(state);
        // Always entity cutout here, where the game asks the model for its render type and takes a
        // translucent type when translucent is set.
        if (bodyVisible) return RenderTypes.entityCutout(texture);
        return glowing ? RenderTypes.outline(texture) : null;
    }
}
