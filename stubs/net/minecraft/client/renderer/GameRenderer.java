// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: draws a frame as the game does (nothing reaches a
// screen): the camera follows its entity, the sky's colours are read, each of the client level's entities near the
// camera is extracted to its render state and submitted, then the GUI is drawn. What the frame drew is kept until the
// next one, to be read.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.MoonPhase;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public class GameRenderer {
    /** How near the camera an entity is drawn. */
    private static final double ENTITY_RANGE = 64.0;

    /** One entity drawn: its render state and the render types submitted for it. */
    public record DrawnEntity(Entity entity, EntityRenderState state, List<RenderType> submitted) {}

    /** The sky drawn: its colour, the fog's and the moon's phase. */
    public record Sky(Vector3fc skyColor, Vector3fc fogColor, MoonPhase moonPhase) {}

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private @Nullable EntityRenderDispatcher entityRenderDispatcher;
    private List<DrawnEntity> entities = List.of();
    private @Nullable Sky sky;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() { return mainCamera; }

    /** The entities the last frame drew. */
    public List<DrawnEntity> entities() { return entities; }

    /** The sky the last frame drew, null with no level. */
    public @Nullable Sky sky() { return sky; }

    /** One frame: the level (camera, sky, entities), then the GUI, whose drawing is returned. */
    public GuiGraphicsExtractor extractFrame(float partialTick) {
        mainCamera.alignWithEntity(partialTick);
        extractLevel(partialTick);
        return minecraft.gui.extractFrame(-1, -1, partialTick);
    }

    private void extractLevel(float partialTick) {
        List<DrawnEntity> drawn = new ArrayList<>();
        sky = null;
        if (minecraft.level != null) {
            EnvironmentAttributeSystem attributes = minecraft.level.environmentAttributes();
            sky = new Sky(attributes.getValue(EnvironmentAttributes.SKY_COLOR, mainCamera.position(), null),
                    attributes.getValue(EnvironmentAttributes.FOG_COLOR, mainCamera.position(), null),
                    attributes.getValue(EnvironmentAttributes.MOON_PHASE, mainCamera.position(), null));
            if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher();
            CameraRenderState camera = new CameraRenderState();
            camera.pos = mainCamera.position();
            camera.orientation.set(mainCamera.rotation());
            camera.initialized = true;
            Entity viewer = minecraft.getCameraEntity();
            // The viewer is skipped even in third person here; the game draws it when the camera
            // is detached.
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                // The camera's own entity is not drawn.
                if (entity == viewer
                        || entity.distanceToSqr(camera.pos) > ENTITY_RANGE * ENTITY_RANGE) continue;
                drawn.add(extractEntity(entityRenderDispatcher.getRenderer(entity), entity, partialTick, camera));
            }
        }
        entities = List.copyOf(drawn);
    }

    private static <T extends Entity, S extends EntityRenderState> DrawnEntity extractEntity(EntityRenderer<T, S> renderer,
            Entity entity, float partialTick, CameraRenderState camera) {
        @SuppressWarnings("unchecked")
        S state = renderer.createRenderState((T) entity, partialTick);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        renderer.submit(state, new PoseStack(), storage, camera);
        return new DrawnEntity(entity, state, List.copyOf(storage.submitted()));
    }
}
