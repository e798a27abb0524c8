package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;

/**
 * The wave plan — a pure function of its inputs.
 */
public final class DefenceWaves {

	private DefenceWaves() {
	}

	public record Wave(int time, int points, List<String> kinds) {
	}

	/**
	 * Plan every wave for this tide, carrying forward whether a witch has already been used.
	 */
	public static List<Wave> plan(int tide, int[] wavesByTide, int pointsPerWave, long seed, DefenceRules.Costs costs) {
		int waves = DefenceRules.waves(tide, wavesByTide);
		List<Wave> plan = new ArrayList<>(waves);
		// Despite the name, this carries across the whole night: once any wave has a witch, later
		// waves get none.
		boolean witchThisWave = false;
		for (int w = 1; w <= waves; w++) {
			// Each wave gets its own seed from the night's seed; every wave spends the same
			// points.
			List<String> kinds = DefenceRules.spend(pointsPerWave, tide, w, witchThisWave, seed * 31 + w, costs);
			witchThisWave |= kinds.contains(DefenceRules.WITCH);
			// The copy makes a wave's kinds unmodifiable.
			plan.add(new Wave(DefenceRules.waveTime(w, waves), pointsPerWave, List.copyOf(kinds)));
		}
		return plan;
	}

	/**
	 * What the whole plan costs.
	 */
	public static double spent(List<Wave> plan, DefenceRules.Costs costs) {
		double sum = 0;
		for (Wave wave : plan) {
			sum += DefenceRules.cost(wave.kinds(), costs);
		}
		return sum;
	}
}
