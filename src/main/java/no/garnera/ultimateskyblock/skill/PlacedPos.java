package no.garnera.ultimateskyblock.skill;

/**
 * A block position packed into an int: 4 bits each for the chunk-local x and z, and y biased
 * by +2048 in 12 bits.
 */
public final class PlacedPos {
	private PlacedPos() {}

	public static int pack(int x, int y, int z) {
		// y must lie in -2048 to 2047 to survive the 12-bit mask; x and z keep only their low 4
		// bits, so block 17 packs as local 1.
		return ((y + 2048) & 0xFFF) << 8 | (z & 0xF) << 4 | (x & 0xF);
	}

	public static int localX(int packed) {
		return packed & 0xF;
	}

	public static int localZ(int packed) {
		return (packed >> 4) & 0xF;
	}

	/** The y (inverse of {@link #pack}). */
	public static int y(int packed) {
		// Masking after the shift drops any sign bits, so a y of -64 packs to 1984 and comes back
		// as -64.
		return ((packed >> 8) & 0xFFF) - 2048;
	}
}
