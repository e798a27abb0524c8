package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * The Void Eater's boss fight: three phases keyed to its health, a perch on deck at 66%, and the
 * line at 33%.
 *
 * <p>This class holds the fight's pure rules: which phase a health fraction calls for, which hits
 * count, when acts are scheduled (each telegraphed at least {@link #MIN_TELEGRAPH} ticks), and where
 * lunges, bites, sprays and let-goes land. Lanterns ward cells through {@link BiteRules#warded}.
 */
public final class FightRules {

	/** At or below this health fraction the fight enters {@link Phase#EDGE}. */
	public static final double EDGE_LINE = 0.66;
	/** At or below this health fraction the fight enters {@link Phase#DRAG}. */
	public static final double DRAG_LINE = 0.33;

	/** The shortest telegraph any act gets, in ticks. */
	public static final int MIN_TELEGRAPH = 40;
	/** How long the mouth stays shut in each cycle, in ticks. */
	public static final int MOUTH_SHUT_TICKS = 60;
	/** How close a player must be for the call to push them. */
	public static final int CALL_PUSH_RADIUS = 12;
	/** The push the call gives a player in range. */
	public static final double CALL_PUSH = 0.6;
	/** How far from the deck the call darkens players. */
	public static final int CALL_DARK_RADIUS = 32;
	/** How long the call's darkness lasts, in ticks. */
	public static final int CALL_DARKNESS_TICKS = 60;
	/// Spray geometry: the reach of a column and the throw it gives.
	public static final double SPRAY_RADIUS = 1.5;
	public static final int SPRAY_COLUMNS = 3;
	public static final double SPRAY_UP = 0.9;
	public static final double SPRAY_OUT = 0.4;
	/** How far below the deck the fog hangs at rest. */
	public static final int FOG_UNDER = 6;
	/** Ticks a punched hole must stay filled to count as refilled. */
	public static final int HOLE_REFILL_TICKS = 200;

	/**
	 * The boss's weak point, as its health falls. Carrying this between ticks keeps the fight from
	 * stepping back when health reads differently.
	 */
	public enum Phase {
		/** Only the eye. */
		BELOW,
		/** Perched on deck: only the jaw. */
		EDGE,
		/** On the line: only the mouth. */
		DRAG
	}

	/** The part of the eater a hit lands on. */
	public enum Part {
		EYE, JAW, MOUTH,
		/** The body never counts. */
		BODY
	}

	/// The acts the eater can be scheduled to do.
	public enum Act {
		CALL,
		BITE,
		SPRAY,
		RISE,
		DRAG,
		GREAT_BITE,
		MOUTH_SHUT
	}

	/** One scheduled act and the moment it is telegraphed. */
	public record Event(long telegraphAt, long at, Act act) {}

	private FightRules() {}

	/**
	 * The operator's numbers. Per-crew lists hold entries for crews of 1, 2 and 3+.
	 *
	 * @param health         full health, before the crew factor
	 * @param healthFactor   crew count 1..3 to a multiplier
	 * @param partFactor     eye, jaw and mouth to the factor one hit to that part carries
	 * @param damageRange    range used with {@link #inRange(double, int)}
	 * @param telegraphTicks how long an act is telegraphed, floored at {@link #MIN_TELEGRAPH}
	 * @param greatBiteTicks telegraph for the great bite on the line
	 * @param callSeconds    seconds between calls, in every phase
	 *
	 * @see #scale(int, Settings)
	 */
	public record Settings(double health, List<Double> healthFactor, List<Double> partFactor,
						   int damageRange, int telegraphTicks, int greatBiteTicks, int callSeconds,
						   List<Integer> biteSeconds, List<Integer> spraySeconds,
						   int revealTicks, List<Integer> eyes,
						   List<Integer> riseSeconds, int perchTicks, List<Integer> dragSeconds,
						   List<Integer> mouthOpen, int lineHoldSeconds, int loseTicks,
						   List<Integer> bellCooldown, List<Integer> brood,
						   List<Integer> dragBlocks,
						   int biteBlocks, int lanternWard, double sprayDamage, int eatPerTick,
						   int grabRadius, int grabHoldTicks, double grabBreak,
						   int broodDazeTicks, int broodMaxAlive,
						   int mouthRadius, double lineShare) {

		public static Settings of(SkyblockConfig cfg) {
			return new Settings(cfg.eaterHealth, doubles(cfg.eaterHealthFactor),
					doubles(cfg.eaterPartFactor), cfg.eaterDamageRange,
					cfg.eaterTelegraphTicks, cfg.eaterGreatBiteTicks, cfg.eaterCallSeconds,
					ints(cfg.eaterBiteSeconds), ints(cfg.eaterSpraySeconds),
					cfg.eaterRevealTicks, ints(cfg.eaterEyes), ints(cfg.eaterRiseSeconds),
					cfg.eaterPerchTicks, ints(cfg.eaterDragSeconds), ints(cfg.eaterMouthOpen),
					cfg.eaterLineHoldSeconds, cfg.eaterLoseTicks, ints(cfg.eaterBellCooldown),
					ints(cfg.eaterBrood), ints(cfg.eaterDragBlocks),
					cfg.eaterBiteBlocks, cfg.eaterLanternWard, cfg.eaterSprayDamage,
					cfg.eaterEatPerTick, cfg.eaterGrabRadius, cfg.eaterGrabHoldTicks,
					cfg.eaterGrabBreak, cfg.eaterBroodDazeTicks, cfg.eaterBroodMaxAlive,
					cfg.eaterMouthRadius, cfg.eaterLineShare);
		}

		public static Settings defaults() {
			return of(new SkyblockConfig());
		}
	}

	/** Boxes a config array into a list. */
	private static List<Integer> ints(int[] values) {
		return Arrays.stream(values).boxed().toList();
	}

	private static List<Double> doubles(double[] values) {
		return Arrays.stream(values).boxed().toList();
	}

	/**
	 * The fight's numbers for one crew size, timings in ticks. Health is already multiplied by the
	 * crew factor.
	 */
	public record Scale(int crew, double health, int biteTicks, int sprayTicks, int riseTicks,
						int dragTicks, int dragBlocks, int brood, int bellRestTicks, int eyes,
						int mouthOpenTicks) {}

	/**
	 * The scale for a crew of {@code crew}: the operator's seconds in ticks, the health times its
	 * factor. Crews past three use the crew-of-3 entries; crews below one use the first.
	 */
	public static Scale scale(int crew, Settings s) {
		// Clamps the crew to 1..3 and shifts to a list index 0..2; crew 5 reads index 2, crew 0 or
		// negative reads index 0. Every per-crew list must hold at least three entries or this
		// throws.
		int i = Math.max(0, Math.min(crew, 3) - 1);
		// Seconds become ticks at 20 per second: a bite cadence of 4 seconds gives 80 ticks.
		// Health 300 with a factor of 1.5 gives 450.
		return new Scale(crew, s.health() * s.healthFactor().get(i),
				s.biteSeconds().get(i) * 20, s.spraySeconds().get(i) * 20,
				s.riseSeconds().get(i) * 20, s.dragSeconds().get(i) * 20,
				s.dragBlocks().get(i), s.brood().get(i),
				s.bellCooldown().get(i) * 20, s.eyes().get(i), s.mouthOpen().get(i) * 20);
	}

	/**
	 * The phase this health fraction calls for, never earlier than {@code current}: the fight only
	 * moves forward, and may skip a phase on a large hit.
	 */
	public static Phase phase(double fraction, Phase current) {
		// Both lines are inclusive, so exactly 0.66 is already EDGE and exactly 0.33 is already
		// DRAG. A fraction of 0.2 from BELOW jumps straight to DRAG.
		Phase now = fraction <= DRAG_LINE ? Phase.DRAG
				: fraction <= EDGE_LINE ? Phase.EDGE : Phase.BELOW;
		// Comparing ordinals relies on the enum order BELOW, EDGE, DRAG; reordering the constants
		// would let the fight step backward.
		return now.ordinal() > current.ordinal() ? now : current;
	}

	/** Whether this hit counts against the eater in this phase. The body never counts. */
	public static boolean counts(Phase phase, FightRules.Part part, boolean revealed,
						   boolean perched, boolean mouthOpen) {
		return switch (phase) {
			// Each phase accepts exactly one part and only while it is exposed, so a jaw hit in
			// BELOW or an eye hit while hidden returns false.
			case BELOW -> part == Part.EYE && revealed;
			case EDGE -> part == Part.JAW && perched;
			case DRAG -> part == Part.MOUTH && mouthOpen;
		};
	}

	/** The configured factor for a hit to this part; zero for the body. */
	public static double partFactor(Settings s, FightRules.Part part) {
		return switch (part) {
			// The part factor list is read by fixed index as eye, jaw, mouth and must hold at
			// least three entries.
			case EYE -> s.partFactor().get(0);
			case JAW -> s.partFactor().get(1);
			case MOUTH -> s.partFactor().get(2);
			case BODY -> 0;
		};
	}

	/** Whether a player at this distance counts as being at the eater. */
	public static boolean inRange(double distance, int range) {
		return distance <= range;
	}
	/** Euclidean distance from a point to an inclusive block box; zero when the point is inside. */

	public static double distance(double x, double y, double z, int minX, int minY, int minZ,
						   int maxX, int maxY, int maxZ) {
		// The box's far face is max + 1 because block coordinates cover a whole cell; a point at x
		// = maxX + 0.5 is still inside and gives zero on that axis.
		double dx = Math.max(Math.max(minX - x, 0), x - (maxX + 1));
		double dy = Math.max(Math.max(minY - y, 0), y - (maxY + 1));
		double dz = Math.max(Math.max(minZ - z, 0), z - (maxZ + 1));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** The telegraph actually given for a configured value — the floor lives here, the one place. */
	public static int telegraph(int ticks) {
		return Math.max(MIN_TELEGRAPH, ticks);
	}

	/** How long the eye stays revealed: the configured ticks plus the loadout's bonus. */
	public static int revealTicks(Settings s, ChildRules.Rules rules) {
		return s.revealTicks() + rules.revealBonus();
	}
	/** How long the boss holds at an edge: the configured ticks plus the loadout's bonus. */

	public static int perchTicks(Settings s, ChildRules.Rules rules) {
		return s.perchTicks() + rules.perchBonus();
	}

	public static int lineHoldTicks(Settings s, ChildRules.Rules rules) {
		return (int) Math.round(s.lineHoldSeconds() * 20 * rules.lineHoldFactor());
	}

	/** Whether the loadout's lanterns ward. */
	public static boolean wards(ChildRules.Rules rules) {
		return rules.whaleLanternWards();
	}

	/**
	 * The acts that land after {@code from} and before {@code to} for a phase, sorted by when they
	 * land.
	 *
	 * <p>Cadence comes from the scale; acts of one kind are never closer together than their
	 * telegraph, which is never shorter than {@link #MIN_TELEGRAPH}.
	 */
	public static List<Event> schedule(Phase phase, long from, long to, Scale scale, Settings s) {
		List<Event> out = new ArrayList<>();
		// Every repeating act shares this floored telegraph, so a configured 10 is still given 40
		// ticks.
		int tel = telegraph(s.telegraphTicks());
		// The call runs in every phase, before the phase switch adds its own acts.
		every(out, Act.CALL, from, to, s.callSeconds() * 20L, tel);
		switch (phase) {
			case BELOW -> {
				every(out, Act.BITE, from, to, scale.biteTicks(), tel);
				every(out, Act.SPRAY, from, to, scale.sprayTicks(), tel);
			}
			case EDGE -> {
				// Bites come half as often while the eater is at the edge.
				every(out, Act.BITE, from, to, scale.biteTicks() * 2L, tel);
				every(out, Act.RISE, from, to, scale.riseTicks(), tel);
			}
			case DRAG -> {
				// The great bite opens the phase, telegraphed from its start with its own timing.
				int great = telegraph(s.greatBiteTicks());
				// The great bite is kept only if it lands strictly before the window ends; its
				// telegraph starts at the window's start, not telegraph ticks before landing.
				if (from + great < to) out.add(new Event(from, from + great, Act.GREAT_BITE));
				every(out, Act.DRAG, from, to, scale.dragTicks(), tel);
				every(out, Act.MOUTH_SHUT, from, to, scale.mouthOpenTicks(), tel);
			}
		}
		// Acts are appended kind by kind, so this sort is what puts the list in landing order.
		// Equal landing times keep insertion order.
		out.sort(Comparator.comparingLong(Event::at));
		return out;
	}

	private static void every(List<Event> out, Act act, long from, long to, long period, int tel) {
		// Raising the period to the telegraph keeps one kind's telegraphs from overlapping: a
		// period of 20 with a telegraph of 40 fires every 40 ticks.
		long step = Math.max(period, tel);
		// The first act lands one step after from, never at from itself, and to is exclusive. With
		// from 0, to 200 and step 80, the acts land at 80 and 160.
		for (long at = from + step; at < to; at += step) {
			// The telegraph may begin before from when the step equals the telegraph: from 100 and
			// step 40 telegraph the first act at 100.
			out.add(new Event(at - tel, at, act));
		}
	}

	/** Whether the call pushes a player: within {@link #CALL_PUSH_RADIUS} and not sneaking. */
	public static boolean callPushes(double distance, boolean sneaking) {
		return !sneaking && distance <= CALL_PUSH_RADIUS;
	}

	/** Whether the call darkens a player this far from the deck. */
	public static boolean callDarkens(double distanceToDeck) {
		return distanceToDeck <= CALL_DARK_RADIUS;
	}

	/**
	 * The push toward the nearest deck side; ties go east, south, west, then north.
	 */
	public static double[] callPush(double x, double z, int minX, int minZ, int maxX, int maxZ) {
		// The east and south distances use max + 1 to reach the far face of the last cell,
		// matching distance().
		double east = maxX + 1 - x;
		double west = x - minX;
		double south = maxZ + 1 - z;
		double north = z - minZ;
		double best = Math.min(Math.min(east, west), Math.min(south, north));
		// The checks run east, south, west, north, so equal distances resolve in that order.
		if (best == east) return new double[] {CALL_PUSH, 0};
		if (best == south) return new double[] {0, CALL_PUSH};
		if (best == west) return new double[] {-CALL_PUSH, 0};
		return new double[] {0, -CALL_PUSH};
	}

	/**
	 * Whether a spray column catches a player. Only the horizontal distance matters, since the whole
	 * column is the hazard.
	 */
	public static boolean sprayHits(double horizontalDistance) {
		return horizontalDistance <= SPRAY_RADIUS;
	}

	/**
	 * The throw a spray gives: up and out, halved for a sneaking player.
	 */
	public static double[] sprayThrow(boolean sneaking) {
		double f = sneaking ? 0.5 : 1;
		return new double[] {SPRAY_UP * f, SPRAY_OUT * f};
	}

	/**
	 * The columns a spray takes: up to {@code max} candidates, picked at random from those no
	 * lantern wards.
	 */
	public static List<int[]> sprayColumns(List<int[]> candidates, List<int[]> lanterns, int ward,
									int max, Random rng) {
		List<int[]> open = new ArrayList<>();
		// Candidates are cells as {x, z}; warded ones are removed before the shuffle so the count
		// picked only draws from open cells.
		for (int[] c : candidates) if (!BiteRules.warded(c[0], c[1], lanterns, ward)) open.add(c);
		Collections.shuffle(open, rng);
		// A copy of the sublist so the caller does not hold a view into the shuffled working list.
		// A max of zero or less than the open count is honoured; a negative max would throw.
		return new ArrayList<>(open.subList(0, Math.min(max, open.size())));
	}

	/**
	 * The end of a bell's rest: the reveal and then the rest, counted from {@code age}.
	 */
	public static long restUntil(long age, int revealTicks, int restTicks) {
		return age + revealTicks + restTicks;
	}
	/** Whether the bell may be rung again. */

	public static boolean bellReady(long age, long restUntil) {
		return age >= restUntil;
	}

	/**
	 * The deck side facing a player: 0 east, 1 south, 2 west, 3 north.
	 */
	public static int flankSide(double centreX, double centreZ, double x, double z) {
		double dx = x - centreX;
		double dz = z - centreZ;
		// A diagonal, where |dx| equals |dz|, goes to east or west; a player exactly at the centre
		// gets east.
		if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? 0 : 2;
		// dz of zero only reaches here when dx is also zero, which the line above already took, so
		// north covers only negative dz.
		return dz > 0 ? 1 : 3;
	}

	/** A lunge target: a lantern, or an edge cell. */
	public record Lunge(int x, int z, boolean lantern) {}

	/**
	 * Where the eater lunges: the lantern nearest any player; failing any lantern, the edge cell
	 * nearest the most players. Empty with no players, or with no lanterns and no edge.
	 */
	public static Optional<Lunge> lungeTarget(List<int[]> players,
											List<int[]> lanterns, List<int[]> edge) {
		if (players.isEmpty()) return Optional.empty();
		int[] best = null;
		long bestD = Long.MAX_VALUE;
		for (int[] l : lanterns) {
			// Each lantern is scored by its nearest player, and the lantern with the smallest such
			// distance wins; ties go to the lower x, then the lower z.
			long d = Long.MAX_VALUE; // nearest player to this lantern
			for (int[] p : players) d = Math.min(d, squared(l, p));
			// before() treats a null best as always beaten, so the first lantern is always taken.
			if (d < bestD || d == bestD && before(l, best)) { bestD = d; best = l; }
		}
		if (best != null) return Optional.of(new Lunge(best[0], best[1], true));
		if (edge.isEmpty()) return Optional.empty();
		// Each player votes for its nearest edge cell; the one with the most votes wins, ties on
		// total distance then cell order.
		int[] votes = new int[edge.size()];
		for (int[] p : players) {
			int nearest = 0;
			for (int i = 1; i < edge.size(); i++) {
				long d = squared(edge.get(i), p), was = squared(edge.get(nearest), p);
				// Each player's nearest edge cell, ties to the lower x then z, so every player
				// casts exactly one vote.
				if (d < was || d == was && before(edge.get(i), edge.get(nearest))) nearest = i;
			}
			votes[nearest]++;
		}
		int pick = -1;
		long pickTotal = 0;
		for (int i = 0; i < edge.size(); i++) {
			// Cells no player voted for are skipped; at least one cell has a vote because players
			// is not empty, so pick is set before use below.
			if (votes[i] == 0) continue;
			long t = 0;
			for (int[] p : players) t += squared(edge.get(i), p);
			// More votes wins; equal votes go to the smaller sum of squared distances to all
			// players, then to cell order.
			if (pick < 0 || votes[i] > votes[pick]
					|| votes[i] == votes[pick] && (t < pickTotal || t == pickTotal
							&& before(edge.get(i), edge.get(pick)))) {
				pick = i;
				pickTotal = t;
			}
		}
		return Optional.of(new Lunge(edge.get(pick)[0], edge.get(pick)[1], false));
	}

	private static long squared(int[] a, int[] b) {
		// Widened to long before multiplying so large coordinate differences do not overflow int
		// when squared.
		long dx = a[0] - b[0], dz = a[1] - b[1];
		return dx * dx + dz * dz;
	}

	private static boolean before(int[] a, int[] b) {
		// A null b always loses, which lets the search loops start with no best.
		return b == null || a[0] < b[0] || a[0] == b[0] && a[1] < b[1];
	}

	/**
	 * Where the jaw stands for a lunge: just past the box side nearest the target cell. {@code side}
	 * is that side: 0 east, 1 south, 2 west, 3 north.
	 */
	public record Jaw(int side, int cellX, int cellZ, double x, double z) {}

	public static Jaw jawFor(List<int[]> edge, int x, int z,
					   int minX, int minZ, int maxX, int maxZ) {
		// The edge cell nearest the target; without one, the target clamped into the box.
		int[] cell = null;
		for (int[] c : edge) {
			// Nearest edge cell to the target by squared distance, ties to lower x then z; an
			// empty edge leaves cell null.
			if (cell == null || squared(c, new int[] {x, z}) < squared(cell, new int[] {x, z})
					|| squared(c, new int[] {x, z}) == squared(cell, new int[] {x, z}) && before(c, cell)) cell = c;
		}
		int cx = cell != null ? cell[0] : Math.max(minX, Math.min(maxX, x));
		int cz = cell != null ? cell[1] : Math.max(minZ, Math.min(maxZ, z));
		// Unlike callPush, these distances use max rather than max + 1, counting whole cells to
		// each border; the side order for ties is still east, south, west, north.
		int east = maxX - cx, south = maxZ - cz, west = cx - minX, north = cz - minZ;
		int best = Math.min(Math.min(east, west), Math.min(south, north));
		// The returned point is the centre of the cell just outside that side: east adds 1.5, west
		// subtracts 0.5 from the cell corner.
		if (best == east) return new Jaw(0, cx, cz, cx + 1.5, cz + 0.5);
		if (best == south) return new Jaw(1, cx, cz, cx + 0.5, cz + 1.5);
		if (best == west) return new Jaw(2, cx, cz, cx - 0.5, cz + 0.5);
		return new Jaw(3, cx, cz, cx + 0.5, cz - 0.5);
	}

	/**
	 * How many brood may still be raised: {@code want}, capped by the room left under {@code max}
	 * with {@code alive} already out.
	 */
	public static int broodRoom(int alive, int max, int want) {
		// Never negative: with 5 alive and a max of 4 this returns 0 rather than -1.
		return Math.max(0, Math.min(want, max - alive));
	}

	/** Whether a player is within the jaw's grab radius. */
	public static boolean grabs(double horizontalDistance, int radius) {
		return horizontalDistance <= radius;
	}

	public enum Hold {
		/** Still held. */
		HELD,
		/** The jaw took enough damage to break the hold. */
		FREED,
		/** Held to term: the jaw lets go. */
		LET_GO
	}

	public static Hold hold(int heldTicks, double jawDamage, double breakDamage, int holdTicks) {
		// Breaking free only counts before the term ends; once heldTicks reaches holdTicks the jaw
		// lets go however much damage it took.
		if (heldTicks < holdTicks && jawDamage >= breakDamage) return Hold.FREED;
		return heldTicks >= holdTicks ? Hold.LET_GO : Hold.HELD;
	}

	/**
	 * Where a let-go player lands: half a block past the box side nearest them.
	 */
	public static double[] letGoAt(double x, double z, int minX, int minZ, int maxX, int maxZ) {
		double east = maxX + 1 - x, west = x - minX, south = maxZ + 1 - z, north = z - minZ;
		double best = Math.min(Math.min(east, west), Math.min(south, north));
		// The landing point is half a block past the box's outer face on the chosen side, keeping
		// the other coordinate.
		if (best == east) return new double[] {maxX + 1.5, z};
		if (best == south) return new double[] {x, maxZ + 1.5};
		if (best == west) return new double[] {minX - 0.5, z};
		return new double[] {x, minZ - 0.5};
	}

	/** When a perch that began at {@code lungeAt} ends. */
	public static long perchEnd(long lungeAt, Settings s, ChildRules.Rules rules) {
		return lungeAt + perchTicks(s, rules);
	}
	/** Whether the eater is on the edge right now. */

	public static boolean perched(long age, long lungeAt, long perchEnd) {
		// Both ends inclusive, so the eater is perched on the lunge tick and on the perch's last
		// tick.
		return age >= lungeAt && age <= perchEnd;
	}

	/** Counts ticks with nobody in the box; resets when anyone is in it. */
	public static int nextEmpty(int empty, boolean anyoneInBox) {
		// Any tick with someone in the box resets the count, so the loss needs loseTicks
		// consecutive empty ticks.
		return anyoneInBox ? 0 : empty + 1;
	}
	/** Whether the box has stood empty long enough to lose the fight. */

	public static boolean lost(int empty, int loseTicks) {
		return empty >= loseTicks;
	}

	/**
	 * The fog's height this tick: {@link #FOG_UNDER} below the deck, climbing up to five blocks in
	 * {@link Phase#DRAG} as health drains.
	 */
	public static int fogY(int deckY, Phase phase, double fraction) {
		return fogY(deckY, phase, fraction, 0);
	}

	/** As {@link #fogY(int, Phase, double)}, but in {@link Phase#DRAG} the fog also climbs one block
	 * per drag, whichever climb is higher, up to five. */
	public static int fogY(int deckY, Phase phase, double fraction, int drags) {
		int base = deckY - FOG_UNDER;
		if (phase != Phase.DRAG) return base;
		// The fog climbs as health drains below the drag line, five blocks at empty.
		double done = Math.max(0, Math.min(1, (DRAG_LINE - fraction) / DRAG_LINE));
		int byDamage = (int) Math.round(5 * done);
		// The higher of the damage climb and the drag count wins; drags are clamped to 0..5 so the
		// fog never rises more than five blocks above its resting height.
		return base + Math.max(byDamage, Math.min(5, Math.max(0, drags)));
	}

	/** Whether a punched hole has filled in. */
	public static boolean holeRefilled(int filledTicks) {
		return filledTicks >= HOLE_REFILL_TICKS;
	}

	/** A great bite's strike: where it lands, and whether it fell back on a lantern. */
	public record GreatBite(int x, int z, boolean lantern) {}

	/**
	 * Where a great bite lands: the deck cell nearest ({@code cx}, {@code cz}) whose disc holds no
	 * warded cell; failing that, the lantern nearest that point. Empty when neither exists.
	 */
	public static Optional<GreatBite> greatBiteCentre(List<int[]> deck,
													  List<int[]> lanterns, int ward, int r,
													  double cx, double cz) {
		int[] best = null;
		double bestD = Double.MAX_VALUE;
		for (int[] c : deck) {
			double d = distanceSquared(c, cx, cz);
			// Only cells whose whole disc of radius r is unwarded qualify; nearest to the point
			// wins, ties to lower x then z.
			if ((d < bestD || d == bestD && before(c, best)) && discClear(c, r, lanterns, ward)) {
				best = c;
				bestD = d;
			}
		}
		if (best != null) return Optional.of(new GreatBite(best[0], best[1], false));
		int[] near = null;
		bestD = Double.MAX_VALUE;
		// Fallback when every deck cell's disc touches a ward: the lantern nearest the point is
		// struck instead.
		for (int[] l : lanterns) {
			double d = distanceSquared(l, cx, cz);
			if (d < bestD || d == bestD && before(l, near)) {
				near = l;
				bestD = d;
			}
		}
		return near == null ? Optional.empty()
				: Optional.of(new GreatBite(near[0], near[1], true));
	}

	private static double distanceSquared(int[] cell, double cx, double cz) {
		// Distance is measured from the cell's centre, hence the half-block offset.
		double dx = cell[0] + 0.5 - cx, dz = cell[1] + 0.5 - cz;
		return dx * dx + dz * dz;
	}

	private static boolean discClear(int[] cell, int r, List<int[]> lanterns, int ward) {
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				// A cell counts in the disc when dx² + dz² ≤ r²; with r = 1 that is the cell and
				// its four side neighbours, not the corners.
				if (dx * dx + dz * dz <= r * r
						&& BiteRules.warded(cell[0] + dx, cell[1] + dz, lanterns, ward)) return false;
			}
		}
		return true;
	}

	/** The cells within {@code radius} of ({@code x}, {@code z}). */
	public static List<int[]> disc(List<int[]> cells, int x, int z, int radius) {
		List<int[]> out = new ArrayList<>();
		// Squared radius in long so a large radius does not overflow.
		long r2 = (long) radius * radius;
		for (int[] c : cells) {
			long dx = c[0] - x, dz = c[1] - z;
			if (dx * dx + dz * dz <= r2) out.add(c);
		}
		return out;
	}

	/// Where the mouth is in its cycle.

	public enum Mouth {
		OPEN,
		TELL,
		SHUT
	}

	/** Ticks one mouth cycle takes: open, a 40-tick telegraph, then shut. */
	public static int mouthCycleTicks(int openTicks) {
		// The 40 ticks here are the mouth's own tell, not the configurable act telegraph; with 100
		// open ticks a cycle runs 200.
		return openTicks + 40 + MOUTH_SHUT_TICKS;
	}

	/** The mouth's state {@code since} ticks into its cycle. */
	public static Mouth mouthCycle(long since, int openTicks) {
		// floorMod keeps a negative since inside the cycle, so ticks before the cycle start still
		// map to a state.
		long t = Math.floorMod(since, (long) mouthCycleTicks(openTicks));
		if (t < openTicks) return Mouth.OPEN;
		// With 100 open ticks: 0..99 open, 100..139 tell, 140..199 shut.
		return t < openTicks + 40 ? Mouth.TELL : Mouth.SHUT;
	}

	/** Whether the mouth counts as open: open or telling, anything but shut. */
	public static boolean mouthOpen(Mouth mouth) {
		// The tell still counts as open, so hits to the mouth land during the warning too.
		return mouth != Mouth.SHUT;
	}

	/** The damage the line deals: its share of full health. */
	public static double lineDamage(Settings s, double fullHealth) {
		return s.lineShare() * fullHealth;
	}

	/**
	 * Whether the drag waits: while the line is running, or until {@code heldUntil}.
	 */
	public static boolean dragWaits(boolean lineRunning, long age, long heldUntil) {
		return lineRunning || age < heldUntil;
	}
}
