package no.garnera.ultimateskyblock.trader;

/** The repeat surcharge on favours, as pure integer arithmetic: each repeat multiplies by the
 *  percent and rounds up immediately, so rounding error cannot compound; and a percent of zero
 *  disables repeats entirely rather than making them free. */
public final class FavourRules {
	private FavourRules() {
	}

	public static int price(int base, int repeats, int percent) {
		long price = Math.max(0, base);
		for (int i = 0; i < repeats; i++) {
			// Rounds up each step: base 10 at 15% gives 12 after one repeat, then 14 after two.
			price = (price * (100L + Math.max(0, percent)) + 99L) / 100L;
			// Saturates at Integer.MAX_VALUE instead of overflowing the int cast.
			if (price >= Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			}
		}
		return (int) price;
	}

	/** Whether a favour may be taken again: always without repeats, afterwards only with a positive percent. */
	public static boolean mayTake(int repeats, int percent) {
		// With percent zero or below, a favour can be taken only once.
		return repeats <= 0 || percent > 0;
	}
}
