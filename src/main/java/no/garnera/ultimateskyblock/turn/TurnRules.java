package no.garnera.ultimateskyblock.turn;

import java.util.List;

import net.minecraft.core.BlockPos;

/** The turn's plain rules: the proposal check, ring timing, affix counts, sculk limits and reward keys. */
public final class TurnRules {
	private static final long DAY = 24000L;

	public enum Refusal { NONE, OFF, BEGUN, NO_DRAGON, NO_VESSEL, QUIET_HOUR }

	private TurnRules() {
	}

	/** The proposal check; the first condition that fails is the refusal returned. */
	public static Refusal check(
		boolean enabled,
		boolean begun,
		boolean dragonSlain,
		boolean vesselNear,
		boolean raidActive,
		boolean redMoon
	) {
		// Order matters because the first failing condition wins. A world where the turn has begun
		// reports BEGUN even with no vessel near.
		if (!enabled) {
			return Refusal.OFF;
		}
		if (begun) {
			return Refusal.BEGUN;
		}
		if (!dragonSlain) {
			return Refusal.NO_DRAGON;
		}
		if (!vesselNear) {
			return Refusal.NO_VESSEL;
		}
		return raidActive || redMoon ? Refusal.QUIET_HOUR : Refusal.NONE;
	}

	/** The first day boundary at or after the end of the grace period. */
	public static long firstDawn(long at, int graceDays) {
		// Rounds up to a whole day: at 30000 with one grace day, t is 54000 and the result is
		// 72000.
		long t = at + graceDays * DAY;
		return ((t + DAY - 1) / DAY) * DAY;
	}

	/** Whether the next ring is due: the first one after the grace period, later ones once the previous
	 * ring was visited and either the gap has passed or enough of its elites were slain. */
	public static boolean stageDue(
		int stage,
		int rings,
		long now,
		long at,
		long lastRingAt,
		boolean lastVisited,
		int graceDays,
		int gapDays,
		int lastRingElites,
		int elitesNeeded
	) {
		// No ring opens once the configured count is reached.
		if (stage >= rings) {
			return false;
		}
		if (stage == 0) {
			return now >= firstDawn(at, graceDays);
		}
		// An elitesNeeded of zero or less turns off the elite shortcut, leaving only the gap.
		return lastVisited
			&& (now >= lastRingAt + gapDays * DAY
				|| (elitesNeeded > 0 && lastRingElites >= elitesNeeded));
	}

	/** Whether a later ring is due before its gap has passed, which only slain elites allow. */
	public static boolean openedEarly(
		int stage,
		int rings,
		long now,
		long at,
		long lastRingAt,
		boolean lastVisited,
		int graceDays,
		int gapDays,
		int lastRingElites,
		int elitesNeeded
	) {
		// Early means due through the elite path while the gap still has time left.
		return stage > 0
			&& stageDue(stage, rings, now, at, lastRingAt, lastVisited, graceDays, gapDays, lastRingElites, elitesNeeded)
			&& now < lastRingAt + gapDays * DAY;
	}

	/** Adds the bonus once a ring is open and the rank is high enough, capped at three but never below base. */
	public static int affixCount(int stage, int base, int bonus, int rank, int minRank) {
		if (stage < 1 || rank < minRank) {
			return base;
		}
		// Base 1 with bonus 1 gives 2, and base 2 with bonus 2 is capped at 3. Base 4 stays 4, as
		// does any base with a negative bonus.
		return Math.max(base, Math.min(3, base + bonus));
	}

	/** Whether sculk may spread here: under the cap, outside the home radius, and with no ward near. */
	public static boolean sculkAllowed(int converted, int cap, double homeDistSq, int homeRadius, boolean wardNear) {
		// Both bounds are strict: at exactly the home radius, or with converted equal to cap,
		// spread is refused.
		return converted < cap && homeDistSq > (double) homeRadius * homeRadius && !wardNear;
	}

	/** Keys a position by the nearest islet centre within radius, otherwise by its 64-block cell. */
	public static String keyFor(BlockPos pos, List<Long> centres, int radius) {
		BlockPos best = null;
		double bestDist = Double.MAX_VALUE;
		for (long packed : centres) {
			BlockPos centre = BlockPos.of(packed);
			double dist = Math.sqrt(
				(double) (centre.getX() - pos.getX()) * (centre.getX() - pos.getX())
					+ (double) (centre.getZ() - pos.getZ()) * (centre.getZ() - pos.getZ()));
			// The radius is inclusive. On a tie the earlier centre in the list is kept.
			if (dist <= radius && dist < bestDist) {
				best = centre;
				bestDist = dist;
			}
		}
		// floorDiv keeps negative coordinates in their own cell: x = -1 gives cell -1, not 0.
		return best != null
			? "islet:" + best.getX() + "," + best.getZ()
			: "cell:" + Math.floorDiv(pos.getX(), 64) + "," + Math.floorDiv(pos.getZ(), 64);
	}
}
