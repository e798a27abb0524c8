// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: what an entity is drawn from.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

public class EntityRenderState {
    public static final int NO_OUTLINE = 0;

    public @Nullable EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int outlineColor = NO_OUTLINE;
    public int lightCoords = 0xF000F0;
    public double distanceToCameraSq;
    /** The name shown above the entity, or null. */
    public @Nullable Component nameTag;
}
