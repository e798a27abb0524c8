package no.garnera.ultimateskyblock.festival;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Lantern Night, counted by kind of light rather than by count.
 *
 * Pure, so the rules can be checked without a world. Torches are counted
 * apart from lanterns, and a wall torch counts as its standing torch.
 */
public final class LanternRules {
	private LanternRules() {
	}

	/** The counted kind, or "" for anything that is not a lit thing. */
	public static String kindOf(String blockId) {
		// Without a colon indexOf gives -1, so the whole id is kept as the path.
		String path = blockId.substring(blockId.indexOf(':') + 1);
		/* Candle cakes are not counted as lights. */
		if (path.equals("candle_cake") || path.endsWith("_candle_cake")) return "";
		/* Every candle colour is one kind. */
		if (path.equals("candle") || path.endsWith("_candle")) return "candle";
		/* Any block ending in copper_lantern counts as one kind. */
		if (path.endsWith("copper_lantern")) return "copper_lantern";
		/*
		 * An exact set, so other blocks whose names merely contain one of
		 * these words are not counted.
		 */
		return switch (path) {
			// Wall variants fold into their standing form, so a wall torch adds no new kind.
			case "torch", "wall_torch" -> "torch";
			case "soul_torch", "soul_wall_torch" -> "soul_torch";
			case "lantern", "soul_lantern",
					"campfire", "soul_campfire",
					"jack_o_lantern",
					"sea_lantern", "shroomlight", "glowstone",
					"end_rod" -> path;
			// Anything else, including other names containing "lantern" or "torch", is not a
			// light.
			default -> "";
		};
	}

	/** How many different kinds of light the scanned blocks hold. */
	public static int kinds(Collection<String> blockIds) {
		Set<String> found = new HashSet<>();
		for (String id : blockIds) {
			String kind = kindOf(id);
			if (!kind.isEmpty()) found.add(kind);
		}
		// Duplicates collapse in the set, so ten torches and a wall torch count as one kind.
		return found.size();
	}

	/** The tier the kind count reaches, by FairScoring's thresholds. */
	public static int tier(int kinds, int[] thresholds) {
		return FairScoring.tier(kinds, thresholds);
	}
}
