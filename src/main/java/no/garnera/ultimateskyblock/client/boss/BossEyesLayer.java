package no.garnera.ultimateskyblock.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * A boss's eyes: a second, emissive texture drawn over the mob with its
 * renderer's own model.
 *
 * ONE layer class, every entity: it is added to each mob type that some boss
 * with eyes uses, as listed by {@link BossLooks#eyeMobs()}.
 */
public final class BossEyesLayer<S extends LivingEntityRenderState, M extends EntityModel<S>>
        extends RenderLayer<S, M> {

    public BossEyesLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /**
     * The registration callback's renderer is generic over state and model, hence the raw and
     * unchecked suppressions.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void register() {
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Registry keys are turned into strings, e.g. "minecraft:warden", to match the ids
            // eyeMobs holds.
            if (BossLooks.eyeMobs().contains(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)))) {
                // the renderer produces exactly this layer's state type,
                // though the callback's bounds do not say so
                helper.register(new BossEyesLayer<>(cast(renderer)));
            }
        });
    }

    /** Renderer and layer share one state type; the callback's bounds do not
     *  say so, and this single cast is the statement of it. */
    @SuppressWarnings("unchecked")
    private static <S extends LivingEntityRenderState, M extends EntityModel<S>>
    RenderLayerParent<S, M> cast(Object renderer) {
        return (RenderLayerParent<S, M>) renderer;
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int packedLight, S state,
                       float yRot, float xRot) {
        // Every state reaching this layer is assumed to implement BossLookState; any other state
        // throws a ClassCastException.
        String boss = ((BossLookState) state).ultimateskyblock$boss();
        // A mob that is not a boss renders with no eyes.
        if (boss == null || state.isInvisible) return; // total invisibility hides the eyes too

        Identifier eyes = BossLooks.eyes(boss);
        // A boss whose look has no eyes texture draws nothing.
        if (eyes == null) return;

        // Order 1 submits the eyes after the base model, so they draw over the skin.
        collector.order(1).submitModel(getParentModel(), state, poses,
                RenderTypes.eyes(eyes), packedLight, OverlayTexture.NO_OVERLAY, state.outlineColor);
    }
}
