package no.garnera.ultimateskyblock.trader;

import java.util.List;

/** Which scene plays next: the queue holds "persona:number" entries, and a bit mask records the
 * scenes already seen. */
public final class SceneRules {

	private SceneRules() {}

	/** The lowest queued scene number for this persona that has not been seen yet; 0 when none is
	 * waiting. */
	public static int next(List<String> queued, int seenMask, String persona) {
		int best = 0;
		for (String ask : queued) {
			if (!ask.startsWith(persona + ":")) continue;
			// A suffix that is not a number throws NumberFormatException out of this method.
			int part = Integer.parseInt(ask.substring(persona.length() + 1));
			// Part n uses bit n-1; part 1 is bit 0. Parts below 1 or above 32 shift modulo 32.
			if ((seenMask & (1 << (part - 1))) != 0) continue;
			// Zero means none found yet, so a queued part 0 is treated like no scene.
			if (best == 0 || part < best) best = part;
		}
		return best;
	}

	/** The mask with the scene marked as seen. */
	public static int mark(int seenMask, int part) {
		return seenMask | (1 << (part - 1));
	}
}
