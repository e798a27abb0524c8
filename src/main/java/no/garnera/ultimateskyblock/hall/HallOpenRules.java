package no.garnera.ultimateskyblock.hall;

import java.util.List;
import java.util.Set;

/**
 * The rules for when Hall rooms open and when the capstone is ready.
 */
public final class HallOpenRules {
	/** The six rooms the capstone needs mended. */
	public static final List<String> SIX = List.of("landing", "workroom", "pantry", "tide", "trophy", "gallery");

	private HallOpenRules() {}

	/**
	 * A room opens when the team tier reaches its tier or any of its bundles is done; the workroom also needs the
	 * landing mended.
	 */
	public static boolean open(int openTier, int roomTier, boolean anyBundleDone,
			boolean landingMended, boolean isWorkroom) {
		// A finished bundle opens a room early, whatever the tier. The workroom also stays shut
		// until the landing is mended, even when its tier is reached.
		return (openTier >= roomTier || anyBundleDone) && (!isWorkroom || landingMended);
	}

	/**
	 * True once all six rooms are mended.
	 */
	public static boolean capstoneReady(final Set<String> mended) {
		return mended.containsAll(SIX);
	}

	/**
	 * True once all six rooms are mended, or for a grandfathered save that meets the older requirement.
	 */
	public static boolean capstoneReady(final Set<String> mended, boolean grandfathered, boolean fourZeroReady) {
		// Grandfathered saves also pass on the older requirement, but only when both flags are
		// true.
		return capstoneReady(mended) || (grandfathered && fourZeroReady);
	}
}
