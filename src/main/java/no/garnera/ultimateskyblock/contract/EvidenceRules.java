package no.garnera.ultimateskyblock.contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Pure decisions of the evidence layer: spread-apart site selection,
 *  the examined-clue bit, and the trail cadence. No Minecraft types. */
public final class EvidenceRules {
	/** Ticks between trail particle beats. */
	public static final int TRAIL_TICKS = 80;
	/**
	 * Three clue bits. known() needs exactly these, so evidence beyond three can never complete.
	 */
	private static final int ALL = 0b111;

	private EvidenceRules() {
	}

	/**
	 * Pick up to {@code n} candidate cells such that every two are at least
	 * Chebyshev distance {@code minSeparation} apart — deterministic
	 * by {@code seed}.
	 *
	 * @return indices into {@code cells}, in pick order (possibly fewer
	 *         than {@code n} when the site is too small to spread them)
	 */
	public static List<Integer> pick(long seed, List<int[]> cells, int n, int minSeparation) {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < cells.size(); i++) {
			order.add(i);
		}
		// Random(seed) gives the same shuffle for the same seed and cell count, so the pick is
		// repeatable.
		Collections.shuffle(order, new Random(seed));
		List<Integer> chosen = new ArrayList<>();
		for (int candidate : order) {
			boolean apart = true;
			for (int c : chosen) {
				int d = Math.max(Math.abs(cells.get(candidate)[0] - cells.get(c)[0]),
						Math.abs(cells.get(candidate)[1] - cells.get(c)[1]));
				// With minSeparation 0 or 1 nothing is rejected, since distinct cells are always
				// at least 1 apart.
				if (d < minSeparation) {
					apart = false;
					break;
				}
			}
			if (apart) {
				chosen.add(candidate);
				if (chosen.size() == n) {
					break;
				}
			}
		}
		return chosen;
	}

	public static boolean examined(int bits, int i) {
		// i must be 0..31; Java masks the shift, so i=32 would alias bit 0.
		return (bits & (1 << i)) != 0;
	}

	public static int with(int bits, int i) {
		return bits | (1 << i);
	}

	/** Three clues, all read. */
	public static boolean known(int bits) {
		return bits == ALL;
	}

	/** A trail beat is due {@link #TRAIL_TICKS} after the last. */
	public static boolean trailDue(long tick, long lastTick) {
		// With the one-second tick gate this fires every 80 ticks, four checks apart.
		return tick - lastTick >= TRAIL_TICKS;
	}
}
