package no.garnera.ultimateskyblock.ambition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import no.garnera.ultimateskyblock.run.Glory;

/** Unlocks earned by clearing ambitions in past runs. */
public final class AmbitionUnlocks {
	private AmbitionUnlocks() {}

	/** The distinct ambition ids this crew has closed. */
	public static Set<String> cleared(List<Glory> history) {
		Set<String> out = new LinkedHashSet<>();
		for (Glory g : history) if (g.ambitionCleared() && !g.ambition().isEmpty()) out.add(g.ambition());
		return out;
	}

	/** Rule change ids whose ambition has been cleared. */
	public static List<String> opened(List<Glory> history, List<AmbitionData.RuleChange> all) {
		// The ambition ids in the list are matched exactly against the cleared ids, so a rule
		// whose ambition is empty never opens.
		Set<String> cleared = cleared(history);
		List<String> out = new ArrayList<>();
		for (var rule : all) if (cleared.contains(rule.ambition())) out.add(rule.id());
		return out;
	}

	/** No slots without a clear; otherwise one plus one per perAmbitions distinct clears, capped at max. */
	public static int ruleChangeSlots(List<Glory> history, int perAmbitions, int max) {
		int distinct = cleared(history).size();
		// The divisor is at least one, so a zero or negative perAmbitions cannot divide by zero.
		// Example: 5 distinct clears, perAmbitions 2, max 3 gives min(3, 1 + 2) = 3.
		return distinct == 0 ? 0 : Math.min(max, 1 + distinct / Math.max(1, perAmbitions));
	}
}
