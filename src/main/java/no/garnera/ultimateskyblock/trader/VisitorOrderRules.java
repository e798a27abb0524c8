package no.garnera.ultimateskyblock.trader;

/** Pure visitor order math; clock times are passed in, never sampled. */
public final class VisitorOrderRules {

    public static final long DAY = 24000L;

    private VisitorOrderRules() {
    }

    /** The 1-based day a game clock sits on (time 0 opens day 1). */
    public static long dayNumber(long gameTime) {
        // Negative times count as day 1. For example, 23999 is day 1 and 24000 is day 2.
        return Math.floorDiv(Math.max(0L, gameTime), DAY) + 1L;
    }

    /** The clock time where {@code day} opens (day 3 → 48000). */
    public static long dayStart(int day) {
        // Days 0 and 1 both open at 0. The int is widened to long before multiplying, so large
        // days do not overflow int.
        return Math.max(0, day - 1) * DAY;
    }

    /** Tamsin is held while the rule is in force, she has not visited and
     *  her day has not come. */
    public static boolean tamsinHeld(boolean rule, int tamsinVisits, long gameTime, int tamsinDay) {
        return rule && tamsinVisits == 0 && dayNumber(gameTime) < tamsinDay;
    }

    /** late_trader: the first visit comes no earlier than the start of Tamsin's day. */
    public static long firstVisitTick(long normal, boolean lateTrader, int tamsinDay) {
        return lateTrader ? Math.max(normal, dayStart(tamsinDay)) : normal;
    }

    /** The castaway deal: always before the first trade; otherwise only
     *  for Tamsin under the rule, while her earlier visits are fewer than
     *  the allowed deals (at least one). */
    public static boolean castawayDeal(boolean traded, boolean rule, boolean tamsin, int tamsinVisitsBefore, int deals) {
        // The && binds tighter than ||, so before the first trade the deal is always offered,
        // whatever the rule. A deals value of 0 or less still allows one deal.
        return !traded || rule && tamsin && tamsinVisitsBefore < Math.max(1, deals);
    }

    /** miras_camp: Mira joins from the given day on. */
    public static boolean miraJoins(boolean camp, long gameTime, int day) {
        // Mira joins on the given day itself, not only after it.
        return camp && dayNumber(gameTime) >= day;
    }

    /** The effective tier: with pells_forge, the lower of the rule's tier
     *  and the configured one. */
    public static int pellTier(boolean forge, int ruleTier, int configTier) {
        // The rule can only lower the configured tier, never raise it.
        return forge ? Math.min(ruleTier, configTier) : configTier;
    }
}
