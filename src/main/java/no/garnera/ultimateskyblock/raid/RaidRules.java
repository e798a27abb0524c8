package no.garnera.ultimateskyblock.raid;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** The raid's pure rules, kept apart from the code that touches the world. */
public final class RaidRules {
    /** Ticks in one Minecraft day. */
    private static final long DAY = 24_000L;

    private RaidRules() {
    }

    /** True while the hero_of_the_void challenge advancement is still missing. */
    public static boolean firstFreeAfterMigration(Set<String> advancements) {
        return !advancements.contains("ultimateskyblock:challenges/t4/hero_of_the_void");
    }

    /** A raid may start only when enabled and no raid, red moon or peaceful mode is in the way. */
    public static boolean mayStart(boolean raidActive, boolean redMoon, boolean peaceful, boolean enabled) {
        return enabled && !raidActive && !redMoon && !peaceful;
    }

    /** As above, and not on a festival day. */
    public static boolean mayStart(boolean raidActive, boolean redMoon, boolean peaceful, boolean enabled,
                                   boolean festivalDay) {
        return mayStart(raidActive, redMoon, peaceful, enabled) && !festivalDay;
    }

    /** As above, and not while held. */
    public static boolean mayStart(boolean raidActive, boolean redMoon, boolean peaceful,
                                   boolean enabled, boolean festivalDay, boolean held) {
        return mayStart(raidActive, redMoon, peaceful, enabled, festivalDay) && !held;
    }

    /** A red moon may open when no raid is active, or once the raid has lived some ticks. */
    public static boolean redMoonMayOpen(boolean raidActive, long livedTicks) {
        // A raid that has lived at least one tick no longer blocks a red moon.
        return livedTicks > 0 || !raidActive;
    }

    /** Days before another raid is allowed; a flawless last raid can only shorten the gap. */
    public static int gapDays(boolean lastFlawless, int minGapDays, int flawlessGapDays) {
        // For example, with minGapDays 5 and flawlessGapDays 7, the gap stays 5.
        return lastFlawless ? Math.min(minGapDays, flawlessGapDays) : minGapDays;
    }

    /** Flawless when the party was not empty and every member is still alive. */
    public static boolean flawless(List<String> party, Collection<String> alive) {
        // An empty party never counts as flawless.
        return !party.isEmpty() && alive.containsAll(party);
    }

    /** A bottle is allowed once the gap has passed since both the last raid end and the last bottle; negative means never. */
    public static boolean bottleAllowed(long now, long lastEnd, long lastBottle, int gapDays) {
        // For example, a gap of 3 days is 72000 ticks.
        long gap = gapDays * DAY;
        return (lastEnd < 0 || now - lastEnd >= gap) && (lastBottle < 0 || now - lastBottle >= gap);
    }
}
