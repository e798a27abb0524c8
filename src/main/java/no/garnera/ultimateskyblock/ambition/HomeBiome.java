package no.garnera.ultimateskyblock.ambition;

/** Decides whether a biome is allowed under the home-biome rule. */
public final class HomeBiome {
	private HomeBiome() {
	}

	/**
	 * True when the biome is in the starter tag and either no home biome was
	 * chosen or it matches the chosen one.
	 */
	public static boolean allows(boolean inStarterTag, String chosen, String actual) {
		// An empty chosen biome allows any biome in the starter tag; a biome outside the tag is
		// never allowed.
		return inStarterTag && (chosen.isEmpty() || chosen.equals(actual));
	}
}
