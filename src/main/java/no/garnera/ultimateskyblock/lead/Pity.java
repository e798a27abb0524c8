package no.garnera.ultimateskyblock.lead;

/**
 * The counter behind a guaranteed drop after a run of kills without one.
 */
public final class Pity {
	/**
	 * @param counter    qualifying kills since the counter last reset
	 * @param guarantee  this kill closes the run and earns the guaranteed drop
	 */
	public record Step(int counter, boolean guarantee) {
	}

	private Pity() {
	}

	/**
	 * One kill, resolved. Reaching the limit grants the guarantee and resets the counter. A drop, or a limit of zero or less, resets the
	 * counter without a guarantee.
	 */
	public static Step afterKill(int counter, boolean dropped, int limit) {
		// A drop resets the run; a non-positive limit turns the counter off entirely.
		if (limit <= 0 || dropped) {
			return new Step(0, false);
		}
		counter += 1;
		// With a limit of 3, the third kill without a drop grants the guarantee and the counter
		// goes back to 0.
		if (counter >= limit) {
			return new Step(0, true);
		}
		return new Step(counter, false);
	}
}
