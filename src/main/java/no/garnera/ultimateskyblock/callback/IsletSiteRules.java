package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/** Pure model of the islet bookkeeping, with no Minecraft types. */
public final class IsletSiteRules {
    private IsletSiteRules() {
    }

    /** Where an islet is; {@code estimated} marks a position computed by the survey rather than taken from generation. */
    public record Site(String id, String kind, int x, int y, int z, boolean estimated) {
        /**
         * Keeps every other field, so only the estimated flag differs from this site.
         */
        public Site withEstimated(boolean estimated) {
            return new Site(id, kind, x, y, z, estimated);
        }

        /**
         * Horizontal distance only; y is ignored. For example, a site at x 3, z 4 measured from 0,
         * 0 gives 5.0.
         */
        double distance(int from, int toZ) {
            return Math.hypot((double) x - from, (double) z - toZ);
        }
    }

    /** Ring 1 lies inside the first edge; every edge the distance reaches adds one. */
    public static int ring(double distance, int[] edges) {
        // Every edge is checked on its own, so the order of edges does not matter. With edges
        // {100, 300}, 99 gives ring 1, 100 gives ring 2, and 300 gives ring 3.
        int ring = 1;
        for (int edge : edges) {
            if (distance >= edge) {
                ring++;
            }
        }
        return ring;
    }

    /**
     * For example, dimension "minecraft:overworld" at chunk 3, -2 gives
     * "minecraft:overworld:3,-2". The dimension keeps its own colon, so the prefix ends only at
     * the last colon.
     */
    public static String id(String dimension, int chunkX, int chunkZ) {
        return dimension + ":" + chunkX + "," + chunkZ;
    }

    /**
     * Nearest first; ties go to the lower id, so survey order does not decide the result.
     */
    public static Optional<Site> nearestUnvisited(List<Site> sites, int x, int z, Set<String> visited, @Nullable String kind) {
        // A null kind accepts every kind. Visited ids are skipped before distances are compared.
        return sites.stream()
                .filter(site -> !visited.contains(site.id()) && (kind == null || kind.equals(site.kind())))
                .min(Comparator.comparingDouble((Site site) -> site.distance(x, z)).thenComparing(Site::id));
    }

    public static Optional<Site> nearest(List<Site> sites, int x, int z, @Nullable String kind) {
        // Same as nearestUnvisited with nothing visited.
        return nearestUnvisited(sites, x, z, Set.of(), kind);
    }

    /** An estimate never replaces a generated position; otherwise the new site replaces the old one in place. */
    public static List<Site> merge(List<Site> fresh, Site site) {
        // Only the first site with the matching id is kept. Any later duplicate of that id is
        // dropped, so the result holds each id at most once.
        List<Site> out = new ArrayList<>(fresh.size() + 1);
        boolean placed = false;
        for (Site existing : fresh) {
            if (!existing.id().equals(site.id())) {
                out.add(existing);
            } else if (!placed) {
                // The existing site stays only when it is generated and the new one is estimated.
                // In every other case the new site wins.
                out.add(!existing.estimated() && site.estimated() ? existing : site);
                placed = true;
            }
        }
        // An id that is not already present is appended at the end.
        if (!placed) {
            out.add(site);
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    /**
     * Replay the weighted structure-set pick without a level: a rejected entry is removed, its weight taken
     * off the total, and the draw repeats.
     */
    public static <T> Optional<T> replay(List<T> candidates, ToIntFunction<T> weight, IntUnaryOperator nextInt,
                                         Predicate<T> start) {
        // A single candidate is tested without a draw, so nextInt is never called for it.
        if (candidates.size() == 1) {
            return start.test(candidates.get(0)) ? Optional.of(candidates.get(0)) : Optional.empty();
        }
        List<T> remaining = new ArrayList<>(candidates);
        int total = 0;
        for (T candidate : remaining) {
            total += weight.applyAsInt(candidate);
        }
        // The loop stops once every weight is used up. A zero total would leave no range to draw
        // from.
        while (!remaining.isEmpty() && total > 0) {
            // The roll walks the cumulative weights. For example, with weights 2 and 3 the total
            // is 5; a roll of 3 leaves 1 after the first entry and -2 after the second, so index 1
            // is picked.
            int roll = nextInt.applyAsInt(total);
            int index = 0;
            for (T candidate : remaining) {
                roll -= weight.applyAsInt(candidate);
                if (roll < 0) {
                    break;
                }
                index++;
            }
            T selected = remaining.get(index);
            if (start.test(selected)) {
                return Optional.of(selected);
            }
            // The rejected entry's weight leaves the total, so later draws cover only what
            // remains.
            remaining.remove(index);
            total -= weight.applyAsInt(selected);
        }
        return Optional.empty();
    }
}
