package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Who visits next: a rota that keeps every eligible persona within its window, preferring newly
 * unlocked personas, then those whose window runs out, then a weighted draw.
 */
public final class Rota {

	/** How many visits ahead {@link #feasible} looks. */
	private static final int HORIZON = 16;

	/** The shift table: how often each kind of face comes round. */
	public record Rules(
			int pedlarEvery,
			int specialEvery,
			int pedlarWeight,
			@Nullable Persona patron,
			int patronEvery,
			int othersExtra
	) {
		/**
		 * Clamps every field, so a window is never zero and window() never divides by zero in
		 * admissible.
		 */
		public Rules {
			pedlarEvery = Math.max(1, pedlarEvery);
			specialEvery = Math.max(1, specialEvery);
			pedlarWeight = Math.max(0, pedlarWeight);
			patronEvery = Math.max(1, patronEvery);
			othersExtra = Math.max(0, othersExtra);
		}

		/** A table with no patron. */
		public Rules(int pedlarEvery, int specialEvery, int pedlarWeight) {
			// The patron fields here are unused while the patron is null; window() returns the
			// base for everyone.
			this(pedlarEvery, specialEvery, pedlarWeight, null, 3, 2);
		}

		/** Within how many visits this persona must come round. With a patron, the patron has its
		 * own window and everyone else's grows by the extra. */
		int window(Persona who) {
			int base = who.special() ? specialEvery : pedlarEvery;
			if (patron == null) return base;
			// The patron gets its own window, and everyone else gets the base plus the extra.
			return who == patron ? patronEvery : base + othersExtra;
		}
	}

	/**
	 * Whether a roster with a joined patron can be walked at all: the summed visit demand of the
	 * joined personas must stay within five sixths. Without a joined patron any roster is fine.
	 */
	public static boolean admissible(Rules rules, Set<Persona> joined) {
		// Without a joined patron there is no demand limit at all.
		if (rules.patron() == null || !joined.contains(rules.patron())) return true;
		double demand = 0;
		// Each persona needs one visit in every `window` visits, so 1/window is its share of all
		// visits.
		for (var who : joined) demand += 1.0 / rules.window(who);
		// The bound sits just above 5/6 so that a sum of exactly 5/6 passes despite floating-point
		// rounding.
		return demand <= 0.8333333343333333;
	}

	/** The rota's state: visits since each persona last came, who is unlocked and still fresh, who
	 * sits out, whether anything was traded yet, who was summoned and who lives at home. */
	public record Counters(
			Map<Persona, Integer> since,
			Set<Persona> unlocked,
			List<Persona> fresh,
			Map<Persona, Integer> skip,
			boolean traded,
			@Nullable Persona summoned,
			Set<Persona> home
	) {
		/**
		 * Copies every collection, so callers' maps and sets can change later without touching
		 * these counters.
		 */
		public Counters {
			since = copy(since);
			// Tamsin is always unlocked.
			EnumSet<Persona> open = EnumSet.of(Persona.TAMSIN);
			// Tamsin is added before the rest, so no Counters ever lacks Tamsin in unlocked.
			open.addAll(unlocked);
			unlocked = open;
			fresh = List.copyOf(fresh);
			skip = copy(skip);
			EnumSet<Persona> homes = EnumSet.noneOf(Persona.class);
			homes.addAll(home);
			home = homes;
		}

		public Counters(
				Map<Persona, Integer> since,
				Set<Persona> unlocked,
				List<Persona> fresh,
				Map<Persona, Integer> skip,
				boolean traded,
				@Nullable Persona summoned
		) {
			this(since, unlocked, fresh, skip, traded, summoned, Set.of());
		}

		/** The same counters with the given residents at home. */
		public Counters atHome(Set<Persona> residents) {
			return new Counters(since, unlocked, fresh, skip, traded, summoned, residents);
		}

		/** A shop that has sold nothing yet. */
		public static Counters start() {
			return new Counters(Map.of(), Set.of(), List.of(), Map.of(), false, null);
		}

		public int since(Persona who) {
			return since.getOrDefault(who, 0);
		}

		public int skip(Persona who) {
			return skip.getOrDefault(who, 0);
		}

		/**
		 * Whether this persona may be picked: unlocked, not at home, not sitting out, and not a
		 * special before anything has been traded.
		 */
		public boolean eligible(Persona who) {
			// A skip above zero keeps a persona out until after() has counted it down to zero.
			return unlocked.contains(who)
					&& !home.contains(who)
					&& skip(who) <= 0
					&& (traded || !who.special());
		}

		public Counters withTraded(boolean traded) {
			return new Counters(since, unlocked, fresh, skip, traded, summoned, home);
		}

		public Counters withSummoned(@Nullable Persona who) {
			return new Counters(since, unlocked, fresh, skip, traded, who, home);
		}

		/** Unlocks a persona: it joins the fresh queue with its counter at zero. */
		public Counters unlock(Persona who) {
			// Unlocking twice keeps the existing place in the queue and the existing counter.
			if (unlocked.contains(who)) return this;
			Set<Persona> open = EnumSet.copyOf(unlocked);
			open.add(who);
			List<Persona> queue = new ArrayList<>(fresh);
			queue.add(who);
			Map<Persona, Integer> clock = copy(since);
			clock.put(who, 0);
			return new Counters(clock, open, queue, skip, traded, summoned, home);
		}

		/** A killed persona sits out the given number of visits. */
		public Counters killed(Persona who, int windows) {
			Map<Persona, Integer> out = copy(skip);
			// A negative count is stored as zero, which means no sitting out.
			out.put(who, Math.max(0, windows));
			return new Counters(since, unlocked, fresh, out, traded, summoned, home);
		}

		private static Map<Persona, Integer> copy(Map<Persona, Integer> map) {
			// The EnumMap keeps persona order fixed, whatever order the given map has.
			Map<Persona, Integer> out = new EnumMap<>(Persona.class);
			out.putAll(map);
			return out;
		}
	}

	private Rota() {
	}

	/**
	 * Who visits next, or null when nobody can. Unlike {@link #next}, a persona who is not
	 * eligible but unlocked and away from home is still chosen when no one is eligible.
	 */
	public static @Nullable Persona nextOrNone(Counters c, Rules rules, double roll) {
		// A summoned persona who is already at home no longer needs summoning.
		Counters d = c.summoned() != null && c.home().contains(c.summoned())
				? c.withSummoned(null) : c;
		// Before any trade only Tamsin comes, and nobody comes if Tamsin is at home.
		if (!d.traded()) return d.home().contains(Persona.TAMSIN) ? null : Persona.TAMSIN;
		// A summons overrides the rota even when the summoned persona is sitting out or not yet
		// eligible.
		if (d.summoned() != null && d.unlocked().contains(d.summoned())) return d.summoned();
		boolean any = false;
		for (var who : Persona.values()) any |= d.eligible(who);
		if (!any) {
			for (var who : Persona.values()) {
				// The first unlocked persona away from home, in roster order, comes even while
				// sitting out; this keeps visits going.
				if (d.unlocked().contains(who) && !d.home().contains(who)) return who;
			}
			// Null only when every unlocked persona is at home.
			return null;
		}
		return next(d, rules, roll);
	}

	/**
	 * Who visits next. Only picks that keep the rota {@link #feasible feasible} are considered;
	 * among them fresh personas come first, then one whose window runs out, then a weighted draw.
	 * When no pick is safe, the most urgent persona comes.
	 */
	public static Persona next(Counters c, Rules rules, double roll) {
		if (!c.traded()) return Persona.TAMSIN;
		// A summons is honoured here without checking whether the rota stays feasible.
		if (c.summoned() != null && c.unlocked().contains(c.summoned())) return c.summoned();
		List<Persona> safe = new ArrayList<>();
		for (var who : Persona.values()) {
			if (!c.eligible(who)) continue;
			// A pick counts as safe only if the most urgent-first plan from the resulting state
			// keeps every window for HORIZON visits.
			if (feasible(after(c, who), rules)) safe.add(who);
		}
		// With no safe pick, the least-slack eligible persona comes, limiting the damage.
		if (safe.isEmpty()) return urgent(c, rules);
		// The fresh queue's order decides between newly unlocked personas.
		for (var who : c.fresh()) {
			if (safe.contains(who)) return who;
		}
		for (var who : safe) {
			// Zero slack means this visit is the last one that still meets the window.
			if (slack(c, rules, who) <= 0) return who;
		}
		int total = 0;
		for (var who : safe) total += weight(rules, who);
		if (total <= 0) return safe.getFirst();
		// The roll is clamped below one so the draw always ends inside the loop, as in
		// ResidentRules.poster.
		double at = Math.max(0, Math.min(0.999999, roll)) * total;
		for (var who : safe) {
			at -= weight(rules, who);
			if (at < 0) return who;
		}
		return safe.getLast();
	}

	/**
	 * The counters after a visit: the visitor's counter resets, every other eligible persona's
	 * grows by one, sit-outs count down, and the visitor leaves the fresh queue and the summons.
	 */
	public static Counters after(Counters c, Persona came) {
		Map<Persona, Integer> since = new EnumMap<>(Persona.class);
		Map<Persona, Integer> skip = new EnumMap<>(Persona.class);
		for (var who : Persona.values()) {
			int sitting = c.skip(who);
			if (who == came) {
				since.put(who, 0);
			} else if (c.eligible(who)) {
				since.put(who, c.since(who) + 1);
			} else {
				since.put(who, c.since(who));
			}
			// The visitor's own sit-out is dropped; others count down one per visit. A count of 1
			// becomes 0, so that persona is eligible for the next visit.
			if (sitting > 0 && who != came) skip.put(who, sitting - 1);
		}
		List<Persona> fresh = new ArrayList<>(c.fresh());
		fresh.remove(came);
		// Summons is cleared only by the summoned persona actually coming.
		Persona summoned = came == c.summoned() ? null : c.summoned();
		return new Counters(since, c.unlocked(), fresh, skip, c.traded(), summoned, c.home());
	}

	/** Visits left before the persona's window is missed — negative once it already is. */
	static int slack(Counters c, Rules rules, Persona who) {
		// Example: window 3 and since 1 leave slack 1; since 2 leaves 0, so the persona must come
		// now.
		return rules.window(who) - 1 - c.since(who);
	}

	private static int weight(Rules rules, Persona who) {
		return who.special() ? 1 : rules.pedlarWeight();
	}

	/**
	 * Whether always picking the most urgent persona keeps every eligible persona within its
	 * window for the next {@link #HORIZON} visits.
	 */
	static boolean feasible(Counters c, Rules rules) {
		// The state is checked HORIZON + 1 times, including after the final simulated visit.
		for (int step = 0; step <= HORIZON; step++) {
			for (var who : Persona.values()) {
				if (!c.eligible(who)) continue;
				if (slack(c, rules, who) < 0) return false;
			}
			if (step == HORIZON) break;
			c = after(c, urgent(c, rules));
		}
		return true;
	}

	/**
	 * The eligible persona with the least slack; ties go to the first in roster order, and Tamsin
	 * when nobody is eligible.
	 */
	private static Persona urgent(Counters c, Rules rules) {
		// Tamsin is the default when nobody is eligible, even if Tamsin is not eligible either.
		Persona best = Persona.TAMSIN;
		int least = Integer.MAX_VALUE;
		for (var who : Persona.values()) {
			if (!c.eligible(who)) continue;
			int slack = slack(c, rules, who);
			// Strict less-than keeps the first persona in roster order on a tie.
			if (slack < least) {
				least = slack;
				best = who;
			}
		}
		return best;
	}
}
