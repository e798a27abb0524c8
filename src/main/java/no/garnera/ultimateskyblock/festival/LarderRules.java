package no.garnera.ultimateskyblock.festival;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Larder rules: which lines are kept, and what the best-paid lines add up
 * to. Pure, so the rules can be checked without a world.
 */
public final class LarderRules {
	private LarderRules() {
	}

	/**
	 * Keep a seeded draw of n lines. Returns the kept lines in their
	 * original order; with n at or above the list's size, all lines are kept.
	 */
	public static List<String> keep(List<String> lines, int n, long seed) {
		// A zero or negative n keeps nothing.
		if (n <= 0) return List.of();
		// The list is copied even when every line is kept.
		if (n >= lines.size()) return List.copyOf(lines);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) order.add(i);
		// The same seed gives the same draw, so a rerun keeps the same lines.
		Collections.shuffle(order, new Random(seed));
		List<Integer> chosen = new ArrayList<>(order.subList(0, n));
		// Sorting the chosen indices restores the lines' original order.
		Collections.sort(chosen);
		List<String> out = new ArrayList<>();
		for (int i : chosen) out.add(lines.get(i));
		return out;
	}

	/**
	 * Among {uses, pay} pairs, the sum of the n largest uses-times-pay
	 * totals. No lines sum to zero.
	 */
	public static int mostPaid(List<int[]> usesAndPay, int n) {
		List<Integer> totals = new ArrayList<>();
		// Each pair is read as index 0 uses and index 1 pay; the product is an int and overflows
		// past Integer.MAX_VALUE.
		for (int[] line : usesAndPay) totals.add(line[0] * line[1]);
		totals.sort(Comparator.reverseOrder());
		int sum = 0;
		// An n above the list's size sums every line; n at or below zero sums none and gives 0.
		for (int i = 0; i < Math.min(n, totals.size()); i++) sum += totals.get(i);
		return sum;
	}
}
