package no.garnera.ultimateskyblock.boss;

import org.jspecify.annotations.Nullable;

/**
 * The pure rules of a boss's life in the world: when it may roll, when it
 * leaves, when it may rise at all.
 */
public final class BossRules {
    /** Ticks in a day. */
    public static final long DAY = 24_000L;

    /** Night window and midnight, in ticks of the day. */
    private static final long NIGHT_FROM = 13_000L;
    private static final long NIGHT_TO = 23_000L;
    private static final long MIDNIGHT = 18_000L;

    private BossRules() {}

    /** Elapsed days, counting from 1. */
    public static long day(long overworldClockTime) {
        // Clock times 0 to 23999 are day 1, and 24000 starts day 2.
        return overworldClockTime / DAY + 1;
    }

    /**
     * Whether a boss may roll: the crew tier reaches the boss tier, and it
     * never rolled or last rolled at least {@code repeatDays} ago.
     */
    public static boolean rolls(int bossTier, int crewTier, long lastRoll, long today, int repeatDays) {
        // A negative lastRoll means never rolled, which matches BossState.lastRoll returning -1.
        return crewTier >= bossTier && (lastRoll < 0 || today - lastRoll >= repeatDays);
    }

    /**
     * The clock time from which {@code rolls} would hold for the same inputs;
     * 0 if it holds now, {@link Long#MAX_VALUE} if the crew tier is too low.
     */
    public static long rollsAgainAt(int bossTier, int crewTier, long lastRoll, long today, int repeatDays) {
        if (crewTier < bossTier) return Long.MAX_VALUE;
        if (rolls(bossTier, crewTier, lastRoll, today, repeatDays)) return 0;
        // Day D starts at clock time (D - 1) * DAY.
        return (lastRoll + repeatDays - 1) * DAY;
    }

    public static boolean isNight(long overworldClockTime) {
        // floorMod maps negative clock times into 0 to 23999 as well.
        long t = Math.floorMod(overworldClockTime, DAY);
        // Night runs from 13000 inclusive to 23000 exclusive.
        return t >= NIGHT_FROM && t < NIGHT_TO;
    }

    /** Whether the clock is between midnight and the end of night. */
    public static boolean afterMidnight(long overworldClockTime) {
        long t = Math.floorMod(overworldClockTime, DAY);
        return t >= MIDNIGHT && t < NIGHT_TO;
    }

    /**
     * Whether a boss leaves: always at dawn; otherwise only when no crew is
     * near and it has been alone for the allowance.
     */
    public static boolean leaves(boolean dawn, boolean crewNear, long ticksAlone, int allowance) {
        // A ticksAlone equal to the allowance already counts as long enough.
        return dawn || (!crewNear && ticksAlone >= allowance);
    }

    /**
     * Whether a boss may rise: no threat event is held, or the held one is
     * the boss's own.
     */
    public static boolean mayRise(@Nullable String activeThreat, @Nullable String bossesOwnEvent) {
        // An empty threat string counts as none held.
        return activeThreat == null || activeThreat.isEmpty() || activeThreat.equals(bossesOwnEvent);
    }
}
