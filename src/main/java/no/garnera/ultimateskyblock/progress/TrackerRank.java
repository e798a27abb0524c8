package no.garnera.ultimateskyblock.progress;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * The tracker's focus, ranked without Minecraft types; the live adapter is
 * {@link Tracker#current}.
 *
 * <p>Candidates are compared by {@link Candidate#remaining}, the
 * {@link Candidate#effort}-weighted share still to do, then tier, book order
 * and id.
 */
public final class TrackerRank {
	/** One candidate's standing. {@code have}/{@code need} drive the bar. */
	public record Candidate(String id, int tier, int order, boolean mainPath,
							boolean bonus, boolean passive, int effort,
							long have, long need) {
		/** Share done, capped at 1; zero without a need. */
		double fraction() {
			return need > 0 ? Math.min(1.0, have / (double) need) : 0;
		}

		/** Effort-weighted share remaining. */
		double remaining() {
			// With effort 3 and half done, remaining is 1.5; a higher effort makes an unfinished
			// candidate look further off.
			return (1.0 - fraction()) * effort;
		}
	}

	public record Settings(int open, int more, int nearTierMore, double quickWinEffort) {}

	private static final Comparator<Candidate> NEAREST = Comparator
			.comparingDouble(Candidate::remaining)
			.thenComparingInt(Candidate::tier).thenComparingInt(Candidate::order)
			.thenComparing(Candidate::id);

	private TrackerRank() {}

	public static Optional<Candidate> pick(List<Candidate> all, Settings s) {
		if (all.isEmpty()) return Optional.empty();

		// passive candidates are only considered when nothing else is left
		List<Candidate> live = all.stream().filter(c -> !c.passive()).toList();
		// When every candidate is passive, the full list is ranked rather than returning none.
		List<Candidate> pool = live.isEmpty() ? all : live;

		// near a tier's end: finish the open tier's non-bonus challenges first
		List<Candidate> counting = pool.stream()
				.filter(c -> !c.bonus() && c.tier() == s.open()).toList();
		// Applies only while 1 to nearTierMore challenges remain in the open tier.
		if (s.more() > 0 && s.more() <= s.nearTierMore() && !counting.isEmpty()) {
			return counting.stream().min(NEAREST);
		}

		// then the nearest non-bonus challenge within the quick-win effort
		Optional<Candidate> quick = pool.stream()
				.filter(c -> !c.bonus() && c.remaining() <= s.quickWinEffort() + 1.0e-9)
				.min(NEAREST);
		if (quick.isPresent()) return quick;

		// then the main path, by order
		Optional<Candidate> main = pool.stream()
				.filter(c -> c.mainPath() && c.tier() >= s.open())
				.min(Comparator.comparingInt(Candidate::order));
		if (main.isPresent()) return main;

		// otherwise the one furthest along
		return pool.stream().min(Comparator.comparingDouble(
				(Candidate c) -> -c.fraction()).thenComparingInt(Candidate::tier)
				.thenComparingInt(Candidate::order).thenComparing(Candidate::id));
	}
}
