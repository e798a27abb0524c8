package no.garnera.ultimateskyblock.client.eater;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.eater.EaterEntities;
import no.garnera.ultimateskyblock.eater.EaterPart;
import no.garnera.ultimateskyblock.eater.FightRules;

/**
 * Draws one Eater part with the piece of the shared model that belongs to its kind, turned toward
 * the average position of the nearby body parts.
 *
 * <p>Body segments show their sockets only while a shown eye is within {@link #REVEAL_RANGE}; the
 * sockets and the eye are drawn full-bright with the eyes render type, everything else with the
 * world's light.
 */
public class EaterPartRenderer extends EntityRenderer<EaterPart, EaterPartRenderer.State> {

    /** A body segment is revealed while a shown eye is this close. */
    static final double REVEAL_RANGE = 6.0;

    /** How far to look for the body parts a part turns toward. */
    static final double FLANK_RANGE = 24.0;

    /** The jaw's fixed opening angle, in radians. */
    private static final float JAW_OPEN = 0.45F;

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private final ModelPart head;
    private final ModelPart mouth;
    private final ModelPart eye;
    private final ModelPart eyeFrame;
    private final ModelPart segmentClosed;
    /** The segment with its socket eyes, drawn while revealed. */
    private final ModelPart segmentOpen;
    /** The segment's socket eyes alone, drawn full-bright over the open segment. */
    private final ModelPart socketsOnly;

    public EaterPartRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        // Each bakeLayer call gives a separate part tree. That lets the three segment variants
        // differ in visibility without affecting each other.
        ModelPart wholeBody = context.bakeLayer(EaterModel.LAYER);
        this.head = EaterModel.find(wholeBody, "head");
        // The angle is set once on the baked part, so every jaw is drawn with the same opening.
        EaterModel.find(this.head, "jaw").xRot = JAW_OPEN;
        this.mouth = EaterModel.find(wholeBody, "mouth");
        this.eye = EaterModel.find(wholeBody, "eye");
        this.eyeFrame = EaterModel.find(wholeBody, "eye_frame");
        this.segmentOpen = EaterModel.find(wholeBody, "segment");
        ModelPart sealed = context.bakeLayer(EaterModel.LAYER);
        this.segmentClosed = EaterModel.find(sealed, "segment");
        for (int i = 0; i < 3; i++) {
            EaterModel.find(this.segmentClosed, "eye_" + i).visible = false;
        }
        ModelPart litRoot = context.bakeLayer(EaterModel.LAYER);
        this.socketsOnly = EaterModel.find(litRoot, "segment");
        // skipDraw suppresses only the segment's own cubes, so just the children are drawn. The
        // plates are hidden next, which leaves the socket eyes alone for the full-bright pass.
        this.socketsOnly.skipDraw = true;
        for (int i = 0; i < 3; i++) {
            EaterModel.find(this.socketsOnly, "plate_" + i).visible = false;
        }
    }

    public static void register() {
        EntityRendererRegistry.register(EaterEntities.PART, EaterPartRenderer::new);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public static class State extends EntityRenderState {
        FightRules.Part kind = FightRules.Part.BODY;
        boolean shown;
        boolean revealed;

        /** The yaw, in degrees, that turns this part relative to the nearby body parts. */
        float yaw;
    }

    @Override
    public void extractRenderState(EaterPart entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.kind = entity.kind();
        state.shown = entity.shown();
        // The state object is reused between entities, so every field is reset here before any
        // early return.
        state.revealed = false;
        state.yaw = 0.0F;
        if (!state.shown) {
            return;
        }
        Vec3 at = entity.position();
        List<EaterPart> near = entity.level().getEntitiesOfClass(EaterPart.class,
                new AABB(at, at).inflate(FLANK_RANGE));
        double bx = 0.0D;
        double bz = 0.0D;
        int bodies = 0;
        for (EaterPart other : near) {
            if (other.kind() == FightRules.Part.BODY) {
                bx += other.getX();
                bz += other.getZ();
                bodies++;
            }
            if (other.kind() == FightRules.Part.EYE && other.shown()
                    && other.distanceToSqr(entity) <= REVEAL_RANGE * REVEAL_RANGE) {
                state.revealed = true;
            }
        }
        if (bodies > 0) {
            // The offset to the average body position is computed only when at least one body was
            // found; otherwise the yaw stays 0.
            state.yaw = yawFor(state.kind, bx / bodies - at.x, bz / bodies - at.z);
        }
    }

    /**
     * The yaw a part of the given kind takes when the body's average position is at
     * {@code (dx, dz)} from it; zero when that position is practically on top of it.
     */
    static float yawFor(FightRules.Part kind, double dx, double dz) {
        // If the offset is under 0.001 blocks, the angle would follow noise, so it is left at 0.
        if (dx * dx + dz * dz < 1.0e-6D) {
            return 0.0F;
        }
        return switch (kind) {
            // Each kind has its own atan2 argument order because each model part faces a different
            // way at yaw 0.
            case BODY -> (float) Math.toDegrees(Math.atan2(dz, -dx));
            case MOUTH -> 0.0F;
            case JAW -> (float) Math.toDegrees(Math.atan2(dx, dz));
            default -> (float) Math.toDegrees(Math.atan2(-dx, -dz));
        };
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.shown) {
            RenderType body = RenderTypes.entityCutout(EaterModel.TEXTURE);
            RenderType eyes = RenderTypes.eyes(EaterModel.TEXTURE);
            poseStack.pushPose();
            poseStack.rotateDegrees(Axis.YP, state.yaw);
            // The negative X and Y scales flip the model from its modelling space, where Y points
            // down, into world space.
            poseStack.scale(-EaterModel.SCALE, -EaterModel.SCALE, EaterModel.SCALE);
            switch (state.kind) {
                case BODY -> {
                    // Closed, the segment hides its socket eyes; revealed, they show and are lit.
                    collector.submitModelPart(state.revealed ? this.segmentOpen : this.segmentClosed, poseStack,
                            body, state.lightCoords, OverlayTexture.NO_OVERLAY, null);
                    // The lit socket pass draws over the open segment in the same pose, with the
                    // eyes render type at full-bright light.
                    if (state.revealed) {
                        collector.submitModelPart(this.socketsOnly, poseStack, eyes,
                                FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null);
                    }
                }
                case JAW -> collector.submitModelPart(this.head, poseStack, body, state.lightCoords,
                        OverlayTexture.NO_OVERLAY, null);
                case MOUTH -> collector.submitModelPart(this.mouth, poseStack, body, state.lightCoords,
                        OverlayTexture.NO_OVERLAY, null);
                case EYE -> {
                    collector.submitModelPart(this.eyeFrame, poseStack, body, state.lightCoords,
                            OverlayTexture.NO_OVERLAY, null);
                    collector.submitModelPart(this.eye, poseStack, eyes,
                            FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null);
                }
                // Any other kind is still counted as shown but draws no model part.
                default -> {
                }
            }
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }

    @Override
    protected AABB getBoundingBoxForCulling(EaterPart entity, float partialTick) {
        // The model is drawn at twice its size and beyond the hitbox, so the culling box is
        // enlarged to keep it from vanishing at the screen edges.
        return entity.getBoundingBox().inflate(3.0D);
    }
}
