package no.garnera.ultimateskyblock.bestiary;

import org.jspecify.annotations.Nullable;

/**
 * The threat budget arithmetic, kept pure so it is testable without a world: the night's budget and its factors,
 * the cost of a spend, the push past the valley after a peak, and the single hold.
 */
public final class ThreatMath {
    private ThreatMath() {}

    /** Scales with the open tier around tier 4 by the configured step, clamped to 0.84..1.32. */
    public static double tierFactor(int openTier, int stepPercent) {
        // With a 10 percent step, tier 4 gives 1.0, tier 6 gives 1.2, tier 1 gives 0.7 clamped up
        // to 0.84.
        return Math.max(0.84, Math.min(1.32, 1 + (stepPercent / 100.0) * (openTier - 4)));
    }

    /** The calm factor from the recent deaths and whether a ghost is present. */
    public static double calmFactor(int recentDeaths, boolean ghostNow, double one, double two, double ghost) {
        // Zero or negative deaths give no calm; two or more all use the two-death factor.
        double factor = recentDeaths <= 0 ? 1 : (recentDeaths == 1 ? one : two);
        return ghostNow ? factor * ghost : factor;
    }

    /** The storyteller scale: 1 gives 0.75, 2 gives 1.25, anything else 1. */
    public static double storyteller(int option) {
        return option == 1 ? 0.75 : (option == 2 ? 1.25 : 1.0);
    }

    /** A night's budget: base plus a share per living player (at least one), scaled by tier, calm and storyteller. */
    public static double budget(double base, double perPlayer, int livingPlayers, double tierFactor, double calmFactor, double storyteller) {
        // At least one player is always counted, so an empty world still gets base plus one share,
        // e.g. (2 + 1.5) * 1.2 * 1 * 1 = 4.2.
        return (base + perPlayer * Math.max(1, livingPlayers)) * tierFactor * calmFactor * storyteller;
    }

    /** A spend's price: the per-affix fee for each chosen affix, plus one more for a herald. */
    public static double cost(int chosenAffixes, boolean hasUnreadAffix, double perAffix) {
        return perAffix * (chosenAffixes + (hasUnreadAffix ? 1 : 0));
    }

    /** The strength a night got, read from its budget: quiet, steady or full. */
    public static String strength(double budget) {
        // Bounds match danger: below 4 is quiet (1), 4 to 7 inclusive steady (2), above 7 full
        // (3).
        return budget < 4 ? "quiet" : (budget <= 7 ? "steady" : "full");
    }

    /** The danger a night got (1-3), read from its budget. */
    public static int danger(double budget) {
        return budget < 4 ? 1 : (budget <= 7 ? 2 : 3);
    }

    /** The most pushes a night gets. */
    private static final int MAX_PUSHES = 3;

    /** The night after pushing, and how many pushes were counted. */
    public record Push(long night, int pushes) {}

    /** Pushes the night until its dusk is past the valley behind the last peak, at most {@link #MAX_PUSHES} pushes in all. */
    public static Push pushNight(long nextNight, long peakEnd, long valleyTicks, int pushes) {
        long night = nextNight;
        int count = pushes;
        // A peakEnd of 0 or less means no peak, and no push. Night n's dusk is (n-1)*24000+12500;
        // with a peak at 30000 and a 6000 tick valley, night 2 (dusk 36500) is kept.
        while (count < MAX_PUSHES && peakEnd > 0 && ((night - 1) * 24000L + 12500L) < peakEnd + valleyTicks) {
            night++;
            count++;
        }
        return new Push(night, count);
    }

    /**
     * One shaping event is held at a time, so the others wait behind it. A hold nobody has asked for in a while is
     * taken over, so a crash cannot lock the world forever.
     */
    public static final class Hold {
        private Hold() {}

        /**
         * The outcome of asking for the hold.
         *
         * @param granted may shape now and holds it: a free hold, one already its own, or a stale hold taken over
         * @param holder  who holds it after this ask
         * @param stale   the caller took over a silent holder
         */
        public record Result(boolean granted, @Nullable String holder, boolean stale) {}

        /**
         * Asks to hold. The holder asking again is always granted; a hold held by another and not asked for in
         * {@code staleTicks} is taken over.
         */
        public static Result take(@Nullable String holder, long heldAt, String asked, long now, long staleTicks) {
            // A free hold, or one already held by the asker, is granted without being marked
            // stale.
            if (holder != null && !holder.equals(asked)) {
                if (now - heldAt > staleTicks) {
                    return new Result(true, asked, true);
                }
                return new Result(false, holder, false);
            }
            return new Result(true, asked, false);
        }

        /** Releases, but only if {@code asked} is the one that holds; returns the holder afterwards. */
        public static @Nullable String release(@Nullable String holder, String asked) {
            return asked.equals(holder) ? null : holder;
        }
    }
}
