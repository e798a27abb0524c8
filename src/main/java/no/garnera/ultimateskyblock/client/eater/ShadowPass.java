package no.garnera.ultimateskyblock.client.eater;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.eater.ShadowRules;
import no.garnera.ultimateskyblock.network.EaterCuePayload;

import org.joml.Vector3fc;

/**
 * The shadow pass: a head and a chain of segments drawn flat, travelling away from the cue position
 * along its heading.
 * <p>
 * If the player keeps looking at the head long enough, the pass sinks and fades out. The pass sits
 * at the cue's height, or just below the fog layer when that is on.
 */
public final class ShadowPass {
    private static final int FULL_BRIGHT = 0x00f000f0;
    private static final float FLAT = 0.5f;
    /** Body blocks per segment size unit. */
    private static final float SEGMENT_BLOCKS = 3.5f;
    /**
     * The head's size factor comes from semi-axis 0 and uses 3 instead of SEGMENT_BLOCKS.
     */
    private static final float HEAD_FACTOR = 2 * ShadowRules.semiAxis(0) / 3;
    /** The bone colour the texture cell carries; the tint divides it out. */
    private static final float[] BONE_RGB = {0.89411765f, 0.8627451f, 0.7607843f};

    /** Fixed UV of the bone cell. */
    private static final UvMapping BONE = new UvMapping() {
        @Override
        public float getU(float bakedU) {
            // Both UVs are fixed and ignore the baked coordinates, so every face samples the same
            // bone texel.
            return 0.98828125f;
        }

        @Override
        public float getV(float bakedV) {
            return 0.990625f;
        }
    };

    private static EntityModelSet bakedFrom;
    private static ModelPart lumpHead;
    private static ModelPart lumpSegment;

    private static boolean active;
    private static BlockPos at = BlockPos.ZERO;
    private static int ticks;
    /** Game time at start, so the pass follows elapsed ticks at any frame rate. */
    private static long startedAt;
    private static int lookRun;
    private static long sinkAt = -1;
    /** Number of passes started. */
    private static volatile int started;

    private ShadowPass() {
    }

    public static void register() {
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(ShadowPass::draw);
        ClientTickEvents.END_CLIENT_TICK.register(ShadowPass::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> client.execute(ShadowPass::stop));
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> stop());
    }

    static void start(EaterCuePayload cue) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        active = true;
        at = cue.at();
        // The duration is kept between 1 and 400 ticks, so a zero or negative cue still gives a
        // positive divisor and end.
        ticks = Math.max(1, Math.min(cue.ticks(), 400));
        startedAt = client.level.getGameTime();
        lookRun = 0;
        sinkAt = -1;
        started++;
    }

    public static int startedCount() {
        return started;
    }

    public static boolean active() {
        return active;
    }

    private static void stop() {
        active = false;
        sinkAt = -1;
        lookRun = 0;
    }

    /** Distance travelled by the head at the given age. */
    private static float travel(float age) {
        return ShadowRules.travel(age, ticks, ClientConfig.get().reduceMotion);
    }

    /** Just below the fog layer while it is on, the cue's height otherwise. */
    private static double passY() {
        // The min keeps the pass at least 2 blocks under the fog layer, even if the cue sits
        // higher.
        return FogLayer.on() ? Math.min(at.getY(), FogLayer.layerY() - 2) : at.getY();
    }

    private static Vec3 headAt(float age) {
        double heading = ShadowRules.heading(at);
        float t = travel(age);
        return new Vec3(at.getX() + 0.5 + Math.cos(heading) * t, passY(), at.getZ() + 0.5 + Math.sin(heading) * t);
    }

    private static void tick(Minecraft client) {
        ClientLevel level = client.level;
        if (!active || level == null) {
            return;
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        // The pass ends at its duration, or 20 ticks after it started sinking.
        long age = level.getGameTime() - startedAt;
        // sinkAt is -1 until the look check triggers, so only the duration applies until then.
        if (age >= ticks || sinkAt >= 0 && level.getGameTime() - sinkAt >= 20) {
            stop();
            return;
        }
        // While no screen is open, count the ticks the camera keeps looking at the head; enough of
        // them makes the pass sink.
        if (sinkAt < 0 && client.gui.screen() == null) {
            Camera camera = client.gameRenderer.mainCamera();
            Vec3 to = headAt(age).subtract(camera.position());
            Vector3fc forward = camera.forwardVector();
            boolean looking = ShadowRules.looking(ShadowRules.angleDegrees(to.x, to.y, to.z,
                    forward.x(), forward.y(), forward.z()));
            lookRun = ShadowRules.lookTicks(lookRun, looking);
            if (ShadowRules.sinks(lookRun)) {
                // Set only once. After this the look check stops, and the pass ends 20 ticks
                // later.
                sinkAt = level.getGameTime();
            }
        }
    }

    private static void draw(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (!active || level == null || !level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        // Age including this frame's partial tick, for the fade and the sink.
        float partial = context.levelState().worldPartialTicks;
        float age = (level.getGameTime() - startedAt) + partial;
        // The alpha rules take whole ticks, so the partial tick affects position but not fade
        // steps.
        float alpha = ShadowRules.shadowAlpha((int) age, ticks);
        float sunk = 0;
        if (sinkAt >= 0) {
            sunk = (level.getGameTime() - sinkAt) + partial;
            alpha *= ShadowRules.sinkLeft((int) sunk);
        }
        if (alpha <= 0) {
            return;
        }
        boolean still = ClientConfig.get().reduceMotion;
        double heading = ShadowRules.heading(at);
        // Ground-plane heading, for the segment offsets and facing.
        double dx = Math.cos(heading);
        double dz = Math.sin(heading);
        Vec3 camera = context.levelState().cameraRenderState.pos;
        Vec3 head = headAt(age);
        // Once sinking, the body drops below the pass height.
        float y = (float) (head.y - sunk * 0.4 - camera.y);
        float red = ShadowRules.shadowRgb(0), green = ShadowRules.shadowRgb(1), blue = ShadowRules.shadowRgb(2);
        EntityModelSet models = client.getEntityModels();
        // Parts are baked again whenever the client hands out a different model set instance.
        if (bakedFrom != models) {
            ModelPart root = models.bakeLayer(EaterModel.LAYER);
            lumpHead = EaterModel.find(root, "shadow_head");
            lumpSegment = EaterModel.find(root, "shadow_segment");
            bakedFrom = models;
        }
        // The tint divides the bone colour out of the texture so the result lands on the shadow colour.
        int tint = ARGB.colorFromFloat(alpha, red / BONE_RGB[0], green / BONE_RGB[1], blue / BONE_RGB[2]);
        RenderType flat = RenderTypes.entityTranslucentEmissive(EaterModel.TEXTURE);
        // The yaw turns the model to face along the heading vector (dx, dz).
        float facing = (float) Math.toDegrees(Math.atan2(-dx, -dz));
        for (int k = 0; k < 8; k++) {
            // Segments trail behind the head, with a sideways sine wave unless motion is reduced.
            double back = k * 6.0f;
            double wave = still ? 0 : Math.sin(age * 0.1 - k * 0.6) * 2;
            float cx = (float) (head.x - dx * back - dz * wave - camera.x);
            float cz = (float) (head.z - dz * back + dx * wave - camera.z);
            // Example: a semi-axis of 3.5 gives a factor of 2, so the drawn size is 4.
            float factor = k == 0 ? HEAD_FACTOR : 2 * ShadowRules.semiAxis(k) / SEGMENT_BLOCKS;
            float size = 2 * factor;
            PoseStack pose = context.poseStack();
            pose.pushPose();
            pose.translate(cx, y, cz);
            pose.rotateDegrees(Axis.YP, facing);
            // Negative x and y scales mirror the model. Halving y flattens it into a sheet.
            pose.scale(-size, -size * FLAT, size);
            context.submitNodeCollector().submitModelPart(k == 0 ? lumpHead : lumpSegment, pose, flat,
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, BONE, tint);
            pose.popPose();
        }
    }
}
