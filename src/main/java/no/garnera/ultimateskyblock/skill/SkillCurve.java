package no.garnera.ultimateskyblock.skill;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * The level curve: up to {@value #STEEP_FROM} each level costs {@value #GENTLE_XP_PER_LEVEL} xp
 * more than the last; past it each level L costs {@link SkyblockConfig#skillSteepXpPerLevel} times L.
 */
public final class SkillCurve {
	public static final int MAX_LEVEL = 15;
	public static final int STEEP_FROM = 10;
	public static final int GENTLE_XP_PER_LEVEL = 500;

	private SkillCurve() {}

	/**
	 * The per-level step past {@link #STEEP_FROM}: configured, floored at 1.
	 */
	public static int steep() {
		return Math.max(1, SkyblockConfig.get().skillSteepXpPerLevel);
	}

	/**
	 * Cumulative xp the given level costs (level 0 costs nothing).
	 */
	public static long xpFor(final int level) {
		return xpFor(level, steep());
	}

	/**
	 * As {@link #xpFor(int)}, with an explicit step.
	 */
	public static long xpFor(final int level, final int steep) {
		// Gentle part: sum of 500 * l for l up to STEEP_FROM.
		final int gentle = Math.min(level, STEEP_FROM);
		// Closed form of 500 × (1 + … + g): level 3 costs 250 × 3 × 4 = 3000.
		long xp = 250L * gentle * (gentle + 1);
		for (int l = STEEP_FROM + 1; l <= level; l++) {
			// Each steep level L adds step × L; at a step of 1000, level 11 costs 27500 + 11000 =
			// 38500.
			xp += (long) Math.max(1, steep) * l;
		}
		return xp;
	}

	/**
	 * The level a cumulative score earns, capped at the skill's cap.
	 */
	public static int level(final long xp, final int cap) {
		return level(xp, cap, steep());
	}

	/**
	 * As {@link #level(long, int)}, with an explicit step.
	 */
	public static int level(final long xp, final int cap, final int steep) {
		int level = 0;
		// Linear scan, fine for at most 15 levels; the cap bounds the result, so surplus xp never
		// raises it.
		while (level < cap && xp >= xpFor(level + 1, steep)) {
			level++;
		}
		return level;
	}

	/**
	 * xp into the current level; 0 at the cap.
	 */
	public static long into(final long xp, final int cap) {
		return into(xp, cap, steep());
	}

	/**
	 * As {@link #into(long, int)}, with an explicit step.
	 */
	public static long into(final long xp, final int cap, final int steep) {
		final int level = level(xp, cap, steep);
		// At the cap, the xp above the cap level's cost is reported as 0.
		return level >= cap ? 0 : xp - xpFor(level, steep);
	}

	/**
	 * xp the next level costs; 0 at the cap.
	 */
	public static long need(final long xp, final int cap) {
		return need(xp, cap, steep());
	}

	/**
	 * As {@link #need(long, int)}, with an explicit step.
	 */
	public static long need(final long xp, final int cap, final int steep) {
		final int level = level(xp, cap, steep);
		return level >= cap ? 0 : xpFor(level + 1, steep) - xpFor(level, steep);
	}

	/**
	 * Removes {@code fraction} (clamped to 0-1) of the xp gained into the current level, so the
	 * level itself is never lost.
	 */
	public static long drained(final long xp, final int cap, final double fraction) {
		final long into = into(xp, cap);
		// Only progress into the current level is removed, so the result never drops below
		// xpFor(level): 400 into it at 0.5 drains 200.
		return xp - Math.round(into * Math.max(0.0, Math.min(1.0, fraction)));
	}

	/**
	 * As {@link #drained(long, int, double)}, but levels below {@code freeBelow} lose nothing.
	 */
	public static long drained(final long xp, final int cap, final double fraction, final int level,
			final int freeBelow) {
		return level < freeBelow ? xp : drained(xp, cap, fraction);
	}
}
