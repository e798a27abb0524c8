package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The hall's night defence as pure arithmetic: the dusk decision, the failure count, the wave shape, the cost
 * tree and the ember count. No Minecraft type crosses this line.
 * <pre>
 *   zombie 1 · spider 1 · skeleton 1 · drowned 1 · creeper, witch: their own cost · elite = 1 + affix
 * </pre>
 */
public final class DefenceRules {
	// waves spread across the night between these clock ticks
	private static final int WAVES_FROM = 12_500;
	/**
	 * Waves fall between clock 12,500 and 21,500; waveTime centres each one inside this span.
	 */
	private static final int WAVES_SPAN = 9_000;
	private static final int SKELETON_FROM = 3;
	private static final int CREEPER_FROM = 4;
	// the first wave never carries an elite
	private static final int ELITE_FROM_WAVE = 2;

	/**
	 * Absorbs floating-point drift, so a product meant to be 3 that comes out as 2.9999999999
	 * still floors to 3, and a cost equal to the points left still counts as affordable.
	 */
	private static final double EPS = 1e-9;

	public static final String ZOMBIE = "zombie", SPIDER = "spider", SKELETON = "skeleton",
			DROWNED = "drowned", CREEPER = "creeper", WITCH = "witch", ELITE = "elite";

	private DefenceRules() {
	}

	// ——————————————————————————————————————————————————————————————— dusk ———

	public enum Dusk {
		MEND_AS_4_0,
		WAIT_FESTIVAL,
		WAIT_AWAY,
		WAIT_EVENT,
		QUIET,
		BEGIN
	}

	/**
	 * How a night ended, and what that means for the mend and the failure count.
	 */
	public enum Outcome {
		/**
		 * Columns are word, mends, counts a failure, resets failures. of() matches on the word, so
		 * renaming one stops previously stored words from matching and yields null.
		 */
		HELD("held", true, false, true),
		OUT("out", false, true, false),
		FORFEIT("forfeit", false, false, false),
		QUIET("quiet", true, false, true),
		SKIPPED("skipped", false, false, false);

		private final String word;
		private final boolean mends;
		private final boolean failure;
		private final boolean resets;

		Outcome(final String word, final boolean mends, final boolean failure, final boolean resets) {
			this.word = word;
			this.mends = mends;
			this.failure = failure;
			this.resets = resets;
		}

		public String word() {
			return word;
		}

		/**
		 * The outcome with this stored word, or null if none matches.
		 */
		public static Outcome of(String word) {
			for (Outcome outcome : values()) {
				if (outcome.word.equals(word)) {
					return outcome;
				}
			}
			return null;
		}

		public boolean mends() {
			return mends;
		}

		public boolean countsFailure() {
			return failure;
		}

		public boolean resetsFailures() {
			return resets;
		}
	}

	/**
	 * What this hall is doing with tonight, decided before anything is spent or sprung.
	 *
	 * @param peaceful   the world is peaceful; the night simply mends
	 * @param enabled    the defence is switched on
	 * @param festival   a festival holds the night
	 * @param crewNear   someone from the crew is near the hall
	 * @param eventHolds another event holds the night
	 * @param quietNight the night is to pass quietly
	 */
	public static Dusk dusk(boolean peaceful, boolean enabled, boolean festival, boolean crewNear,
			boolean eventHolds, boolean quietNight) {
		// Order matters: peaceful or disabled beats everything, a festival beats the crew check,
		// and a quiet night needs nobody near.
		if (peaceful || !enabled) {
			return Dusk.MEND_AS_4_0;
		}
		if (festival) {
			return Dusk.WAIT_FESTIVAL;
		}
		if (!quietNight && !crewNear) {
			return Dusk.WAIT_AWAY;
		}
		if (eventHolds) {
			return Dusk.WAIT_EVENT;
		}
		return quietNight ? Dusk.QUIET : Dusk.BEGIN;
	}

	/**
	 * Whether dawn repairs the hall: always when the defence is off or the world peaceful, otherwise only when
	 * tonight's outcome mends.
	 */
	public static boolean mendsAtDawn(boolean peaceful, boolean enabled, Outcome tonight) {
		// Reads as peaceful || !enabled || (tonight != null && tonight.mends()); with no outcome
		// recorded, only peaceful or disabled mends.
		return peaceful || !enabled || tonight != null && tonight.mends();
	}

	/**
	 * The failure count after a night with this outcome.
	 */
	public static int failuresAfter(int failed, Outcome outcome) {
		// outcome must not be null. HELD and QUIET reset to 0, OUT adds one, FORFEIT and SKIPPED
		// leave the count as it was.
		return outcome.resetsFailures() ? 0 : outcome.countsFailure() ? failed + 1 : failed;
	}

	// —————————————————————————————————————————————————————————————— Ember ———

	/**
	 * A smothered ember drops one; the count never goes below zero.
	 */
	public static int embers(int current, boolean smothered) {
		// Also clamps a negative current to 0, smothered or not.
		return Math.max(0, smothered ? current - 1 : current);
	}

	public static boolean smotherDue(int sweepsBeforeDawn, int smotherSweeps) {
		return sweepsBeforeDawn >= smotherSweeps;
	}

	public static boolean awayForfeit(int sweepsAway, int forfeitSweeps) {
		return sweepsAway >= forfeitSweeps;
	}

	/**
	 * Did tonight never happen at all? True when the clock ran backwards, or when dawn has been crossed before
	 * every planned wave rose.
	 */
	public static boolean skipped(long clockAtBegin, long clockNow, int wavesRisen, int waves) {
		if (clockNow < clockAtBegin) {
			return true;  // the clock went back past the night's start
		}
		return HallRepairRules.crossedDawn(clockAtBegin, clockNow) && wavesRisen < waves;
	}

	public static boolean dawn(long clockAtBegin, long clockNow) {
		return HallRepairRules.crossedDawn(clockAtBegin, clockNow);
	}

	// ————————————————————————————————————————————————————————————— pitch ———

	/**
	 * The points one wave spends: the base scaled by the budget, rooms and retry factors, never below the
	 * minimum.
	 */
	public static int wavePoints(double basePointsPerWave, double budgetFactor, int minimumPoints,
			double roomsFactor, double retryFactor) {
		// Floors the product, then lifts it to the minimum: 10 × 1.2 × 1.5 × 1.0 = 18 gives 18,
		// and with a minimum of 20 gives 20.
		return Math.max(minimumPoints,
				(int) Math.floor(basePointsPerWave * budgetFactor * roomsFactor * retryFactor + EPS));
	}

	public static int waves(int tide, int[] wavesByTide) {
		// Tide 1 reads index 0. A tide of 0 or below reads the first entry, a tide past the end
		// reads the last. An empty array throws.
		return wavesByTide[Math.max(0, Math.min(wavesByTide.length - 1, tide - 1))];
	}

	/**
	 * The clock time of wave {@code wave} of {@code waves}, centred in its share of the night.
	 */
	public static int waveTime(int wave, int waves) {
		if (waves < 1 || wave < 1 || wave > waves) {
			throw new IllegalArgumentException("wave " + wave + " of " + waves);
		}
		// Multiplies before the integer division. With 3 waves: 14,000, 17,000 and 20,000.
		return WAVES_FROM + WAVES_SPAN * (2 * wave - 1) / (2 * waves);
	}

	/**
	 * Every pending room past the first adds to the ask, up to the cap.
	 */
	public static double roomsFactor(int openRooms, double perRoom, double cap) {
		// Zero or one open room gives 1.0; 3 rooms at 0.25 each give 1.5. A cap below 1 lowers
		// even that.
		return Math.min(cap, 1.0 + perRoom * Math.max(0, openRooms - 1));
	}

	/**
	 * The scaling after failed nights: from {@code quietAfter} failures on the night goes quiet.
	 */
	public record Retry(boolean quiet, double factor) {

	}

	public static Retry retry(int failures, double factor, int quietAfter) {
		// A quiet night carries a neutral factor. Otherwise factor 0.8 after 2 failures gives
		// 0.64, and negative failures count as none.
		if (failures >= quietAfter) {
			return new Retry(true, 1.0);
		}
		return new Retry(false, Math.pow(factor, Math.max(0, failures)));
	}

	// —————————————————————————————————————————————————————————————— cost ———

	public record Costs(double creeper, double witch, double affix, int eliteFromTier) {
	}

	/**
	 * Spend one wave's points on random kinds, seeded so the same inputs give the same wave. At most one
	 * creeper, one witch and one elite per wave.
	 */
	public static List<String> spend(int points, int tide, int wave, boolean witchAlreadyThisWave, long epoch, Costs costs) {
		// The same epoch replays the same picks only while the pool is built in this order;
		// reordering or adding kinds changes every seeded wave.
		Random rng = new Random(epoch);
		List<String> out = new ArrayList<>();
		double left = points;
		boolean creeper = false;
		boolean witch = witchAlreadyThisWave;
		boolean elite = false;
		// Zero points give an empty wave, and a fraction below one point is dropped. Plain kinds
		// cost 1 and the others are picked at most once, so the loop ends for non-negative costs.
		while (left + EPS >= 1) {
			// Rebuilt on every pick because what is affordable shrinks as points are spent.
			List<String> pool = new ArrayList<>(List.of(ZOMBIE, SPIDER));
			if (tide >= SKELETON_FROM) {
				pool.add(SKELETON);
				pool.add(DROWNED);  // same cost as a zombie
			}
			if (tide >= CREEPER_FROM) {
				if (!creeper && costs.creeper() <= left + EPS) {
					pool.add(CREEPER);
				}
				if (!witch && costs.witch() <= left + EPS) {
					pool.add(WITCH);
				}
			}
			// An elite needs the tier, a wave from the second on, none yet this wave, and 1 +
			// affix points left.
			if (tide >= costs.eliteFromTier() && wave >= ELITE_FROM_WAVE && !elite && 1 + costs.affix() <= left + EPS) {
				pool.add(ELITE);
			}
			String pick = pool.get(rng.nextInt(pool.size()));
			out.add(pick);
			switch (pick) {
				case CREEPER -> {
					creeper = true;
					left -= costs.creeper();
				}
				case WITCH -> {
					witch = true;
					left -= costs.witch();
				}
				case ELITE -> {
					elite = true;
					left -= 1 + costs.affix();
				}
				// Zombie, spider, skeleton and drowned each cost one point.
				default -> left -= 1;
			}
		}
		return out;
	}

	/**
	 * What a spent wave weighs.
	 */
	public static double cost(List<String> kinds, Costs costs) {
		double sum = 0;
		for (String kind : kinds) {
			// Must charge exactly what spend subtracts, or a planned wave and its weight disagree.
			sum += switch (kind) {
				case CREEPER -> costs.creeper();
				case WITCH -> costs.witch();
				case ELITE -> 1 + costs.affix();
				default -> 1;
			};
		}
		return sum;
	}
}
