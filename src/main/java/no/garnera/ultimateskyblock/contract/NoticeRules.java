package no.garnera.ultimateskyblock.contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Pure decisions of the notice board: when to post, in what order
 * notices come, and the bearing to a site. No Minecraft types.
 */
public final class NoticeRules {
	/** Inputs for the can-the-board-post question. */
	public record Facts(
			boolean enabled,
			boolean boardOpen,
			/** Contracts done so far. */
			int contractsDone,
			int sighted,
			/** No contract currently open. */
			boolean noOpen,
			boolean peaceful,
			boolean posterJoined,
			boolean needsMet,
			boolean siteInRange
	) {
	}

	private NoticeRules() {
	}

	/** The full gate: every Facts field is a veto. */
	public static boolean eligible(Facts f, int contractsForBoard, int sightedForBoard) {
		return f.enabled && f.boardOpen
				&& f.contractsDone >= contractsForBoard
				&& f.sighted >= sightedForBoard
				&& f.noOpen && !f.peaceful && f.posterJoined && f.needsMet
				&& f.siteInRange;
	}

	/**
	 * The draw order: deterministic from the world seed, so a restart
	 * surfaces the same notice.
	 */
	public static List<String> order(long worldSeed, List<String> ids) {
		List<String> sorted = new ArrayList<>(ids);
		// Sorting first makes the result independent of the input order.
		Collections.sort(sorted);  // canonical base order, then the seeded shuffle
		// The seed is mixed with an odd multiplier plus 17, so seed 0 still gives a non-trivial
		// Random seed.
		Collections.shuffle(sorted, new Random(worldSeed * 0x2545F4914F6CDD1DL + 17));
		return sorted;
	}

	/**
	 * The next notice to post: walks the passed ones AFTER the unseen
	 * ones, skipping solved and ineligible notices. Null when nothing
	 * eligible waits.
	 */
	public static @Nullable String next(List<String> order, Set<String> solved,
			Set<String> passed, java.util.function.Predicate<String> eligible) {
		for (String id : order) {
			if (!solved.contains(id) && !passed.contains(id) && eligible.test(id)) {
				return id;
			}
		}
		// Passed notices come back only after every unseen eligible one is used.
		for (String id : order) {
			if (!solved.contains(id) && passed.contains(id) && eligible.test(id)) {
				return id;
			}
		}
		return null;
	}

	private static final String[] POINTS =
			{"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

	/** The compass point for a (dx, dz) from the player to the site:
	 *  N is -Z, east is +X. */
	public static String bearing(double dx, double dz) {
		// atan2(dx, -dz) puts 0 at -Z, north, and grows clockwise; for example dx=1, dz=0 gives
		// 90, E.
		double a = Math.toDegrees(Math.atan2(dx, -dz));  // 0 = N, 90 = E
		// Rounds to the nearest 45 degrees; floorMod wraps negative angles, so -90 becomes index
		// 6, W, and 180 becomes index 4, S.
		int i = Math.floorMod(Math.round(a / 45.0), 8);
		return POINTS[i];
	}
}
