package no.garnera.ultimateskyblock.fishing;

/**
 * How deep below the angler a bobber hangs. The measurements live in
 * {@link DepthBands}.
 */
public enum DepthBand {
	/** Shallower than the first configured line. */
	NONE,

	SHALLOWS,

	DROP,

	DEEP,

	ABYSS;

	private static final DepthBand[] ALL = values();

	/**
	 * The band for this depth: one band further for every configured
	 * line the depth reaches, using at most four lines.
	 */
	public static DepthBand of(int depth, int[] sizes) {
		DepthBand band = NONE;
		// Lines beyond the fourth are ignored, so ABYSS is the deepest band whatever the config
		// holds.
		for (int i = 0; i < sizes.length && i < 4; i++) {
			// Each line is checked on its own, and the last line reached sets the band. If the
			// lines are not ascending, a shallow line placed later can override a deeper one.
			if (depth >= sizes[i]) {
				band = ALL[i + 1];
			}
		}
		return band;
	}

	/**
	 * The band's index, with {@link #NONE} and {@link #SHALLOWS} both
	 * at zero.
	 */
	public int index() {
		// Index 0 stands for both NONE and SHALLOWS, so DROP is 1 and ABYSS is 3.
		return Math.max(0, ordinal() - 1);
	}

	/** The band's lower-case id. */
	public String id() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * The lore atom recording that a player reached a band:
	 * {@code band:<player>:<index>}.
	 */
	public static String atom(String player, int index) {
		return "band:" + player + ":" + index;
	}

	/**
	 * Index of the deepest band the player's {@code band:<player>:*}
	 * atoms record, or {@code -1} if none.
	 */
	public static int deepest(java.util.Set<String> atoms, String player) {
		String prefix = "band:" + player + ":";
		int deepest = -1;
		for (String atom : atoms) {
			if (atom.startsWith(prefix)) {
				try {
					deepest = Math.max(deepest,
							Integer.parseInt(atom.substring(prefix.length())));
				} catch (NumberFormatException ignored) {
					// malformed entry: skipped
				}
			}
		}
		return deepest;
	}

	/**
	 * Whether a band from {@link #DROP} down is deeper than the deepest
	 * index reached before.
	 */
	public static boolean deeper(DepthBand now, int deepestBefore) {
		// Neither NONE nor SHALLOWS ever counts, even for a player with no record (-1).
		return now.ordinal() >= 2 && now.index() > deepestBefore;
	}
}
