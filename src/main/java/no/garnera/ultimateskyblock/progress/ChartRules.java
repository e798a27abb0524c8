package no.garnera.ultimateskyblock.progress;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import no.garnera.ultimateskyblock.callback.IsletSiteRules;

/**
 * Pure rules for the chart: height wording, which sites are listed, and when a parcel is due.
 */
public final class ChartRules {

    /**
     * How many blocks above or below still read as "level": a small tolerance so the word does not flicker between level and
     * above/below.
     */
    static final int LEVEL = 4;

    private ChartRules() {}

    /**
     * A height word, the block difference it carries, and whether it is an estimate.
     */
    public record Height(String word, int blocks, boolean about) {}

    /**
     * The height word for a vertical difference: "level" within {@link #LEVEL} blocks, otherwise "above" or "below" with the block count.
     */
    public static Height height(int dy, boolean estimated) {
        // The bound is inclusive: a dy of 4 or -4 reads as "level" with a count of 0, and a dy of
        // 5 reads as "above" with a count of 5.
        return Math.abs(dy) <= LEVEL
                ? new Height("level", 0, estimated)
                : new Height(dy > 0 ? "above" : "below", Math.abs(dy), estimated);
    }

    /**
     * The chart board's rows: up to {@code count} sites not yet visited, nearest first with the site id as tiebreak.
     */
    public static List<IsletSiteRules.Site> listed(List<IsletSiteRules.Site> sites, int x, int z,
                                                      Set<String> visited, int count) {
        return sites.stream()
                .filter(s -> !visited.contains(s.id()))
                .sorted(Comparator
                        .<IsletSiteRules.Site>comparingDouble(s -> Math.hypot((double) s.x() - x, (double) s.z() - z))
                        .thenComparing(IsletSiteRules.Site::id))
                .limit(count)
                .toList();
    }

    /**
     * The nearest site not yet visited, or empty once all are visited.
     */
    public static Optional<IsletSiteRules.Site> nearestListed(List<IsletSiteRules.Site> sites, int x, int z, Set<String> visited) {
        IsletSiteRules.Site best = null;
        double bestD = 0;
        for (IsletSiteRules.Site s : sites) {
            if (visited.contains(s.id())) continue;
            double d = Math.hypot((double) s.x() - x, (double) s.z() - z);
            // Ties go to the smaller site id, matching the order of listed().
            if (best == null || d < bestD || (d == bestD && s.id().compareTo(best.id()) < 0)) {
                best = s;
                bestD = d;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Whether this kind has not been stood on yet.
     */
    public static boolean newKind(String siteId, Set<String> visitedKinds) {
        // The site id is looked up directly in the set of visited kinds.
        return !visitedKinds.contains(siteId);
    }

    /**
     * Whether the parcel is due: the open tier is exactly 2 and "3" has not arrived early.
     */
    public static boolean parcelDue(int openTier, Set<String> arrivedEarly) {
        // Any open tier other than exactly 2 never counts as due, higher tiers included.
        return openTier == 2 && !arrivedEarly.contains("3");
    }
}
