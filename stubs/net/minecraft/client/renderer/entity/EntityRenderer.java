// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: fills a render state from an entity
// (its place, its glow outline, its name tag) and submits what is drawn from it (nothing is drawn here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRendererProvider.Context context;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.context = context;
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTicks) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTicks);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        state.entityType = entity.getType();
        // Current position, not interpolated with partialTicks as the game does; light,
        // invisibility and discreteness keep their defaults.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTicks;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.distanceToCameraSq = entity.distanceToSqr(minecraft.gameRenderer.mainCamera().position());
        state.nameTag = shouldShowName(entity, state.distanceToCameraSq) ? getNameTag(entity) : null;
        state.outlineColor = minecraft.shouldEntityAppearGlowing(entity) ? 0xFF000000 | entity.getTeamColor() : EntityRenderState.NO_OUTLINE;
    }

    /** Whether the name tag shows: a custom name set to be seen. */
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName() && entity.isCustomNameVisible();
    }

    protected Component getNameTag(T entity) {
        return entity.getDisplayName();
    }

    /**
     * Submits nothing, not even a set name tag, which the game's renderer submits.
     */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}

    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBox();
    }
}
