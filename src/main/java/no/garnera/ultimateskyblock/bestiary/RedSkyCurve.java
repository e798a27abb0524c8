package no.garnera.ultimateskyblock.bestiary;

/**
 * The shape of the Red Moon sky: pure functions of the rise and the time of
 * day. The only state is the number of ticks the red has risen; everything
 * else is derived from it and the Overworld clock.
 */
public final class RedSkyCurve {
	/** Ticks the red takes to rise fully. */
	public static final int RISE_TICKS = 1_200;
	/** Night fraction span on the Overworld clock. */
	public static final long NIGHT_FROM = 12_000L;
	public static final long DAWN_FROM = 22_800L;
	public static final long DAY = 24_000L;
	/** The dusk glow is full until DUSK_GLOW_FULL and gone by DUSK_GLOW_END. */
	public static final long DUSK_GLOW_FULL = 13_700L;
	public static final long DUSK_GLOW_END = 14_700L;

	// Palette.
	public static final int SKY = 0x7E1222;
	public static final int FOG = 0xB0202A;
	public static final int SUNSET = 0xD01C1C;
	public static final int CLOUD = 0x8C3036;
	public static final int LIGHT = 0xD05A5E;
	public static final float MOON_GREEN = 0.25f;
	public static final float MOON_BLUE = 0.20f;
	public static final float STAR_KEEP = 0.35f;

	private RedSkyCurve() {
	}

	/** Advances or retreats the rise by one tick, within [0, RISE_TICKS]. */
	public static int step(int risen, boolean up) {
		// Keeps the rise within 0 to RISE_TICKS so repeated steps saturate instead of drifting.
		return up ? Math.min(RISE_TICKS, risen + 1) : Math.max(0, risen - 1);
	}

	/** Blend weight from risen ticks. */
	public static float presence(int risen) {
		return Math.clamp(risen / (float) RISE_TICKS, 0f, 1f);
	}

	/** Night fraction: 0 by day, 1 through the night, fading back to 0 over dawn. */
	public static float night(long timeOfDay) {
		// floorMod keeps negative clock times in 0 to DAY.
		long t = Math.floorMod(timeOfDay, DAY);
		if (t < NIGHT_FROM) {
			return 0f;
		}
		if (t < DAWN_FROM) {
			return 1f;
		}
		// Linear fade over dawn: t = 23400 gives 600/1200 = 0.5, reaching 0 at the turn of day.
		return (float) (DAY - t) / (DAY - DAWN_FROM);
	}

	/** The red's phase: the rise, capped by the night fraction. */
	public static float phase(float presence, long timeOfDay) {
		return Math.min(Math.clamp(presence, 0f, 1f), night(timeOfDay));
	}

	/** The horizon's share of the blend: it reaches full first. */
	public static float horizon(float phase) {
		// The horizon is full at phase 0.5; the zenith starts at 0.25 and is full only at 1.
		return smooth(phase / 0.5f);
	}

	/** The zenith's share of the blend: it only starts past a quarter phase. */
	public static float zenith(float phase) {
		return smooth((phase - 0.25f) / 0.75f);
	}

	/** The dusk glow: full from nightfall to DUSK_GLOW_FULL, fading out by
	 * DUSK_GLOW_END, and none the rest of the day. */
	public static float duskGlow(long timeOfDay) {
		long t = Math.floorMod(timeOfDay, DAY);
		if (t < NIGHT_FROM || t >= DUSK_GLOW_END) {
			return 0f;
		}
		// Through 13700 the glow is full; from there to 14700 it eases down, 14200 giving 1 -
		// smooth(0.5) = 0.5.
		if (t <= DUSK_GLOW_FULL) {
			return 1f;
		}
		return 1f - smooth((t - DUSK_GLOW_FULL)
				/ (float) (DUSK_GLOW_END - DUSK_GLOW_FULL));
	}

	/** Star visibility: a fully red night keeps 0.35 of each star. */
	public static float stars(float zenith) {
		return tint(zenith, STAR_KEEP);
	}

	/** Multiplier easing from 1 to full as the zenith weight rises. */
	public static float tint(float zenith, float full) {
		return 1f + (full - 1f) * Math.clamp(zenith, 0f, 1f);
	}

	/** Weather dims the red — rain 0.65×, thunder 0.7×. */
	public static float weather(float rain, float thunder) {
		// Both weathers multiply: full rain and thunder give 0.65 * 0.7 = 0.455.
		return (1f - 0.35f * Math.clamp(rain, 0f, 1f))
				* (1f - 0.30f * Math.clamp(thunder, 0f, 1f));
	}

	private static float smooth(float x) {
		float t = Math.clamp(x, 0f, 1f);
		// Smoothstep on the clamped input: 0 at 0, 1 at 1, 0.5 at 0.5, flat at both ends.
		return t * t * (3f - 2f * t);
	}
}
