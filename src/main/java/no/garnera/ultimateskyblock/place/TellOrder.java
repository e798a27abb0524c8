package no.garnera.ultimateskyblock.place;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a script of cue emissions: every strike cue must be preceded by its tell
 * cue at the same place, at least {@code minTicks} ticks earlier. A pure predicate;
 * it neither sends nor waits.
 */
public final class TellOrder {
	private TellOrder() {}

	/** One row of the rule: an act must follow its tell by {@code minTicks}. */
	public record Rule(String act, String tell, int minTicks) {}

	/** The strike cues and the tells that must precede them. */
	public static final List<Rule> RULES = List.of(
			new Rule("eater.bite", "eater.bite.tell", 40),
			new Rule("eater.push", "eater.breath", 40),
			new Rule("eater.spray", "eater.spray.tell", 40),
			new Rule("eater.breach", "eater.bite.tell", 40),
			new Rule("eater.grab", "eater.breath", 40),
			new Rule("eater.drag", "eater.drag.tell", 40),
			new Rule("eater.jaws", "eater.mouth.tell", 60));

	public static Rule ruleFor(String act) {
		// Returns null for any cue that is not a strike, including tells.
		for (Rule r : RULES) if (r.act().equals(act)) return r;
		return null;
	}

	/** One emission: the tick it fired on, the cue id, and where. */
	public record Fired(long tick, String cue, String place) {}

	/**
	 * Returns the violations (empty = ordered) for a script of cue emissions.
	 * Each tell answers at most one strike; a strike with no unused tell at the same
	 * place, at least {@code minTicks} earlier, is a violation.
	 */
	public static List<String> violations(List<Fired> script) {
		List<Fired> ordered = new ArrayList<>(script);
		// List.sort is stable, so emissions on the same tick keep their script order.
		ordered.sort((a, b) -> Long.compare(a.tick(), b.tick()));
		boolean[] used = new boolean[ordered.size()];
		List<String> out = new ArrayList<>();
		for (Fired act : ordered) {
			Rule rule = ruleFor(act.cue());
			// Tells and unrelated cues are only matched against strikes, never checked themselves.
			if (rule == null) continue;
			// Among unused tells at this place that are early enough, take the latest.
			int tell = -1;
			// Example: a tell on tick 0 answers a bite on tick 40 but not one on tick 39. Tells
			// such as eater.bite.tell serve several strikes, and each is still used only once.
			for (int i = 0; i < ordered.size(); i++) {
				Fired f = ordered.get(i);
				if (f.cue().equals(rule.tell()) && f.place().equals(act.place())
						&& f.tick() <= act.tick() - rule.minTicks() && !used[i]
						&& (tell < 0 || f.tick() > ordered.get(tell).tick())) tell = i;
			}
			if (tell < 0) {
				out.add(act.cue() + " at " + act.place() + " on tick " + act.tick()
						+ " has no " + rule.tell() + " at least " + rule.minTicks() + " ticks before");
				continue;
			}
			// Marks the tell used so a second strike cannot claim it.
			used[tell] = true;
		}
		return out;
	}
}
