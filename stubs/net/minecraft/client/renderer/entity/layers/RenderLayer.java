// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer: an extra layer drawn over an entity.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state,
            float yRot, float xRot);
}
