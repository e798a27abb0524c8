package no.garnera.ultimateskyblock.client.skill;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.ARGB;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;

import no.garnera.ultimateskyblock.bestiary.RedSkyCurve;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * The Red Moon's sky. Each environment layer blends toward a red palette by a
 * weight taken from {@link RedSkyCurve#phase}, scaled down by the weather, and
 * passes the colour through untouched when the weight is zero.
 */
public final class ClientRedSky {
    /** When false, the phase reads zero and the sky is left as it is. */
    private static volatile boolean drawn = true;

    /**
     * Target colours for each layer, reached at full weight and dimmed by the weather.
     */
    private static final Vector3fc SKY = ARGB.vector3fFromRGB24(0x7E1222);
    private static final Vector3fc FOG = ARGB.vector3fFromRGB24(0xB0202A);
    private static final Vector3fc SUNSET = ARGB.vector3fFromRGB24(0xD01C1C);
    private static final Vector3fc CLOUD = ARGB.vector3fFromRGB24(0x8C3036);
    private static final Vector3fc LIGHT = ARGB.vector3fFromRGB24(0xD05A5E);

    /** The last moon colour passed through {@link #moon}, alpha included. */
    private static final Vector4f LAST_MOON = new Vector4f(1f, 1f, 1f, 1f);

    private ClientRedSky() {
    }

    public static void addLayers(EnvironmentAttributeSystem.Builder builder, ClientLevel level) {
        // Every layer hands the colour below back untouched when its weight is zero.
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_COLOR, (colour, tick) -> {
            float z = RedSkyCurve.zenith(phase(level));
            // srgbLerp with weight z moves from the vanilla colour toward the red one, reaching it
            // at 1.
            return z <= 0f ? colour : ARGB.srgbLerp(z, colour, stormy(SKY, level));
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_COLOR, (colour, tick) -> {
            float h = RedSkyCurve.horizon(phase(level));
            return h <= 0f ? colour : ARGB.srgbLerp(h, colour, stormy(FOG, level));
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.CLOUD_COLOR, (colour, tick) -> {
            float z = RedSkyCurve.zenith(phase(level));
            if (z <= 0f) return colour;
            // Cloud alpha is kept from the vanilla colour; only the RGB is reddened.
            return ARGB.srgbLerp(z, colour, new Vector4f(stormy(CLOUD, level), colour.w()));
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.SUNRISE_SUNSET_COLOR, (colour, tick) -> {
            float h = RedSkyCurve.horizon(phase(level));
            if (h <= 0f) return colour;
            float storm = RedSkyCurve.weather(level.getRainLevel(1f), level.getThunderLevel(1f));
            // The glow can only raise the vanilla alpha, never lower it.
            float duskGlow = h * RedSkyCurve.duskGlow(level.getOverworldClockTime());
            // Storm scales only the glow term, so heavy weather cannot pull alpha below vanilla.
            float alpha = Math.max(colour.w(), duskGlow * storm);
            Vector3fc rgb = ARGB.srgbLerp(h, new Vector3f(colour.x(), colour.y(), colour.z()), stormy(SUNSET, level));
            return new Vector4f(rgb, alpha);
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.STAR_BRIGHTNESS, (brightness, tick) -> {
            // Multiplies rather than returns early, so the star factor applies whenever phase is
            // read.
            return brightness * RedSkyCurve.stars(RedSkyCurve.zenith(phase(level)));
        });
        builder.addTimeBasedLayer(EnvironmentAttributes.MOON_PHASE,
                (moon, tick) -> phase(level) > 0f ? MoonPhase.FULL_MOON : moon);
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_LIGHT_COLOR, (colour, tick) -> {
            float z = RedSkyCurve.zenith(phase(level));
            // Sky light is not scaled by weather, unlike the other colours.
            return z <= 0f ? colour : ARGB.srgbLerp(z, colour, LIGHT);
        });
    }

    /** Reddens the moon's colour in the overworld by the zenith weight, and records the result. */
    public static Vector4f moon(Vector4f colour) {
        ClientLevel level = Minecraft.getInstance().level;
        // Outside the overworld the colour is untouched but is still recorded as the last moon.
        if (level != null && level.dimension() == Level.OVERWORLD) {
            float z = RedSkyCurve.zenith(phase(level));
            // Red is kept while green and blue are scaled by the tint, with its second argument
            // differing per channel.
            if (z > 0f) colour.set(colour.x(), colour.y() * RedSkyCurve.tint(z, 0.25F),
                    colour.z() * RedSkyCurve.tint(z, 0.2F), colour.w());
        }
        // Recorded after tinting, so lastMoon reflects what was returned.
        LAST_MOON.set(colour);
        return colour;
    }

    /** A copy of the last moon colour returned by {@link #moon}. */
    public static Vector4fc lastMoon() {
        return new Vector4f(LAST_MOON);
    }

    /** The effect's phase from the Red Moon presence and the overworld clock; zero when not drawn. */
    public static float phase(ClientLevel level) {
        if (!drawn) return 0f;
        // Reads the overworld clock even in other dimensions, since the level supplies it.
        return RedSkyCurve.phase(ClientRedMoon.presence(), level.getOverworldClockTime());
    }

    /** Scales a colour by the weather factor from the rain and thunder levels. */
    private static Vector3f stormy(Vector3fc colour, ClientLevel level) {
        float k = RedSkyCurve.weather(level.getRainLevel(1f), level.getThunderLevel(1f));
        // Copies first, because the palette constants must not be mutated.
        return new Vector3f(colour).mul(k);
    }
}
