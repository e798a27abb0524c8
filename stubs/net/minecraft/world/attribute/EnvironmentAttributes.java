// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes: the environment values the mod names.
package net.minecraft.world.attribute;

import net.minecraft.world.level.MoonPhase;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("visual/sky_color", new Vector3f(0.47F, 0.65F, 1.0F));
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("visual/fog_color", new Vector3f(0.75F, 0.85F, 1.0F));
    public static final EnvironmentAttribute<Vector4fc> CLOUD_COLOR = new EnvironmentAttribute<>("visual/cloud_color", new Vector4f(1.0F, 1.0F, 1.0F, 0.8F));
    public static final EnvironmentAttribute<Vector4fc> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>("visual/sunrise_sunset_color", new Vector4f(1.0F, 0.5F, 0.2F, 0.0F));
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = new EnvironmentAttribute<>("visual/star_brightness", 0.0F);
    public static final EnvironmentAttribute<Vector3fc> SKY_LIGHT_COLOR = new EnvironmentAttribute<>("visual/sky_light_color", new Vector3f(1.0F, 1.0F, 1.0F));
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE = new EnvironmentAttribute<>("visual/moon_phase", MoonPhase.FULL_MOON);

    private EnvironmentAttributes() {
    }
}
