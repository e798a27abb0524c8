package no.garnera.ultimateskyblock.trader;

import java.util.List;

/**
 * The charter restraints as pure integer arithmetic: how many hooks are open, how many charters
 * may be owned, what the next one costs and what a swap is worth. A player's own cap may exceed
 * the hook count, but it can never exceed the configured charter limit.
 */
public final class CharterRules {
	private CharterRules() {
	}

	public static int openHooks(int base, int perTier, int tier, int comfort, int comfortMax, int max) {
		// Negative tier and comfort count as zero, and comfort never adds more than comfortMax;
		// the sum is then capped at max. Example: base 2, perTier 1, tier 3, comfort 5, comfortMax
		// 2, max 6 gives min(6, 2+3+2) = 6.
		return Math.min(max, base + perTier * Math.max(0, tier) + Math.min(Math.max(0, comfort), Math.max(0, comfortMax)));
	}

	/**
	 * The own cap may exceed the hook count by extra but never charterMax; with hooks 4, extra 2
	 * and charterMax 5 it is 5.
	 */
	public static int ownCap(int hooks, int extra, int charterMax) {
		return Math.min(charterMax, hooks + extra);
	}

	/**
	 * Clamped at zero, so owning more than the cap (e.g. after the config lowers it) reads as no
	 * rights rather than a negative count.
	 */
	public static int rights(int cap, int owned) {
		return Math.max(0, cap - owned);
	}

	/** The nth charter's price: costs[min(n, len-1)], or 1 when no costs are configured. */
	public static int price(int[] costs, int owned) {
		// A negative owned count reads as index 0; with costs {3, 5, 8} and owned 7 the price
		// stays 8.
		return costs.length == 0 ? 1 : costs[Math.min(Math.max(0, owned), costs.length - 1)];
	}

	/** A charter is active if owned and, in strict mode, hung; otherwise if it is among the first openHooks owned. */
	public static boolean active(String charter, List<String> owned, List<String> hung, boolean strict, int openHooks) {
		if (!owned.contains(charter)) {
			return false;
		}
		// In non-strict mode the order of the owned list decides which charters are live: only
		// indexes below openHooks count.
		return strict ? hung.contains(charter) : owned.indexOf(charter) < openHooks;
	}

	public enum Swap {
		FIRST,
		SETTLED,
		FREE,
		PAID
	}

	/** FIRST if the charter was never hung, SETTLED if it is already settled this visit, otherwise
	 *  FREE while free swaps remain and PAID once they are spent. */
	public static Swap classify(String charter, List<String> settled, List<String> everHung, int freeLeft) {
		// The ever-hung check comes first, so a charter never hung is FIRST even when it also
		// appears in settled.
		if (!everHung.contains(charter)) {
			return Swap.FIRST;
		}
		if (settled.contains(charter)) {
			return Swap.SETTLED;
		}
		return freeLeft > 0 ? Swap.FREE : Swap.PAID;
	}
}
