package no.garnera.ultimateskyblock.contract;

/** The hunt's refill count, pure: while the slot stays empty the count
 *  rises each step, and reaching {@code every} asks for a refill. */
public final class HuntRefillRules {

	private HuntRefillRules() {
	}

	/** What one step decides: the next count, and whether to refill. */
	public record Step(int count, boolean refill) {
	}

	/**
	 * @param killCount     the count so far
	 * @param mainHandEmpty whether the slot is empty; a filled slot resets the count
	 * @param every         refill after this many steps (≤0 disables)
	 */
	public static Step next(int killCount, boolean mainHandEmpty, int every) {
		if (!mainHandEmpty) {
			// A filled slot resets the count whatever every is.
			return new Step(0, false);
		}
		if (every <= 0) {
			// Disabled: the count holds, clamped at zero, and never refills.
			return new Step(Math.max(0, killCount), false);
		}
		int next = Math.max(0, killCount) + 1;
		// Example: count 2 with every=3 gives next 3, which refills and resets to 0.
		return next >= every ? new Step(0, true) : new Step(next, false);
	}
}
