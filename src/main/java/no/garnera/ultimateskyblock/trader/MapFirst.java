package no.garnera.ultimateskyblock.trader;

import java.util.Collection;

/**
 * Decides when a trader offers the outpost map card. The offer starts only at
 * the first tier that allows it and before the map has been seen; once started
 * it stays available until the card has been bought.
 */
public final class MapFirst {
	/** The card that carries the outpost map. */
	public static final String CARD = "ultimateskyblock:wandering_trader/rare/outpost_map";

	/** Lowest tier at which the map may be offered. */
	public static final int TIER = 2;

	/**
	 * Recorded once the card is bought; checked before STARTED, so a bought card is never offered
	 * again even though the offer had started.
	 */
	public static final String BOUGHT = "card:" + CARD;
	/** Recorded once the offer has started, so it stays available after that. */
	public static final String STARTED = "card-first:" + CARD;

	private MapFirst() {}

	/**
	 * Whether the map card should be offered now.
	 */
	public static boolean due(boolean enabled, boolean castaway, int tier, Collection<String> first, boolean mapSeen) {
		if (!enabled || castaway || tier < TIER) return false;
		if (first.contains(BOUGHT)) return false;      // already bought
		if (first.contains(STARTED)) return true;      // offer already started
		// At a tier above TIER with no recorded start the offer never begins, so a tier skipped
		// past TIER misses it.
		return tier == TIER && !mapSeen;               // starts only before the map is seen
	}
}
