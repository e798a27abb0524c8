package no.garnera.ultimateskyblock.ui;

import java.util.Arrays;

import no.garnera.ultimateskyblock.SkyblockConfig;

/** The codex milestones: which coverage percentages fire once, and when. They are declared tuning (codexMilestonePercents); sanitise once when the list arrives, then crossed() is pure. */
public final class CodexMilestones {
    /** The shipped stages; also the fallback when the configured list keeps nothing. */
    public static final int[] PERCENTS = {25, 50, 75, 100};

    private CodexMilestones() {}

    /** The live stages, sanitised. */
    public static int[] configured() {
        // Sanitises again on every call, so a list edited while the game runs takes effect at
        // once.
        return sanitise(SkyblockConfig.get().codexMilestonePercents);
    }

    /** The lowest configured stage. */
    public static int firstConfigured() {
        // Never throws, because sanitise always returns at least one stage.
        return configured()[0];
    }

    /** Keep 1-100, sort, dedupe, and fall back to the shipped stages if nothing survives. */
    public static int[] sanitise(int[] raw) {
        // A null list falls back to the shipped stages as well.
        int[] kept = raw == null ? new int[0]
                : Arrays.stream(raw).filter(p -> p >= 1 && p <= 100).sorted().distinct().toArray();
        // Returns a copy, so callers can't alter the shipped PERCENTS.
        return kept.length == 0 ? PERCENTS.clone() : kept;
    }

    /** Highest stage crossed by growing {@code before} to {@code after} out of {@code total}, or -1. Thresholds are integer ceilings of the percent, so a 14-item catalogue crosses quarter stages at 4/7/11/14. */
    public static int crossed(int before, int after, int total, int[] percents) {
        int hit = -1;
        for (int percent : percents) {
            // Example: total 14 at 25% gives ceil(3.5) = 4. With total 0 every threshold is 0, and
            // nothing can be crossed.
            int need = (int) Math.ceil(total * percent / 100.0);
            // A single jump past several stages reports only the highest one.
            if (before < need && after >= need) hit = Math.max(hit, percent);
        }
        return hit;
    }
}
