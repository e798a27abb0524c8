package no.garnera.ultimateskyblock.client.fx;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.ui.CameraShakeScale;
import no.garnera.ultimateskyblock.ui.EffectLimits;

/**
 * Short, client-local camera shakes for heavy impacts. The degrees are
 * computed here and applied to the camera by the rendering code.
 */
public final class CameraShake {
	private static long startedAt = -1L;
	private static int length;
	/** Severity of the current shake, 0–1. */
	private static float strength;

	private CameraShake() {}

	/** Drop any running shake when the connection closes. */
	public static void register() {
		// Reset to the no-shake marker so degrees returns 0 on the next world.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> startedAt = -1L);
	}

	/**
	 * Scales the asked strength by the camera-shake and reduce-motion
	 * settings and the screen-effect scale option.
	 */
	private static float scale(Minecraft client, float asked) {
		float screen = client.options.screenEffectScale().get().floatValue();
		return CameraShakeScale.of(ClientConfig.get().cameraShake, ClientConfig.get().reduceMotion, screen, asked);
	}

	/**
	 * Starts a shake.
	 *
	 * @param force 0–1, how hard this impact hit; capped at 1.
	 */
	public static void shake(float force, int ticks) {
		Minecraft client = Minecraft.getInstance();
		// Only while the world is showing, with no screen open.
		if (client.level == null || client.gui.screen() != null) return;
		// The game-time tick counter, so shakes pause and age with the world rather than
		// wall-clock time.
		long now = client.level.getGameTime();
		// Nothing to do when the settings scale it away.
		if (scale(client, force) <= 0) return;
		if (ticks <= 0) return;
		// Whether a new shake may start while another runs is decided by
		// CameraShakeScale.mayStart.
		if (!CameraShakeScale.mayStart(startedAt, now)) return;
		startedAt = now;
		// Capped at 30 ticks however long the caller asks for; zero or negative was already
		// refused above.
		length = Math.min(ticks, 30);
		// Stored unscaled; the settings are applied again on every frame in degrees, so a change
		// to them takes effect mid-shake.
		strength = Math.min(1f, force);
	}

	/**
	 * The shake now applied to the camera, in degrees, with the frame
	 * fraction folded in. Zero while nothing is running or a screen is open.
	 */
	public static float degrees(float partialTicks) {
		Minecraft client = Minecraft.getInstance();
		if (startedAt < 0 || client.level == null || client.gui.screen() != null) return 0f;
		// Ticks since start plus the frame fraction, e.g. 3 ticks in at partial 0.5 gives age 3.5.
		float age = (client.level.getGameTime() - startedAt) + partialTicks;
		return EffectLimits.shakeAt(age, length, scale(client, strength));
	}

	/** The shake in degrees converted to a camera offset. */
	public static float offset(float degrees) {
		return EffectLimits.shakeOffset(degrees);
	}
}
