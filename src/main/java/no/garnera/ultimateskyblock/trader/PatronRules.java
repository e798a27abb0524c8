package no.garnera.ultimateskyblock.trader;

/** The decision half of the patron swap, kept free of the world so it can be tested
 * without one. */
public final class PatronRules {
	public enum Change { SAME, NEEDS_FRIEND, FIRST, FREE, PAID, CLEAR }

	public static final String CLEARED = "none";

	private PatronRules() {}

	/**
	 * What changing to {@code wanted} costs.
	 *
	 * Clearing when there is no patron, or choosing the current patron again,
	 * is {@link Change#SAME}.
	 */
	public static Change classify(String current, String wanted, int rank, int freeLeft) {
		// Empty means never chosen and CLEARED means chosen then cleared; both count as no patron.
		boolean none = current.isEmpty() || current.equals(CLEARED);
		if (wanted.isEmpty()) return none ? Change.SAME : Change.CLEAR;
		if (wanted.equals(current)) return Change.SAME;
		if (rank < 1) return Change.NEEDS_FRIEND;
		// Only a never-set patron gets FIRST; after a clear, choosing again costs a free change or
		// reputation.
		if (current.isEmpty()) return Change.FIRST;
		return freeLeft > 0 ? Change.FREE : Change.PAID;
	}

	/**
	 * The value stored for a choice; no patron is stored as {@link #CLEARED}.
	 */
	public static String saved(String wanted) {
		return wanted.isEmpty() ? CLEARED : wanted;
	}
}
