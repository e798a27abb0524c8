package no.garnera.ultimateskyblock.skill.perks;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The pure rules of the Slaying branch. Everything here is static and stateless; the world is asked nothing.
 */
public final class SlayingRules {

    /** The hour dusk begins, in ticks of the day clock. */
    private static final long DUSK = 13000L;

    /** The hour dawn breaks. */
    private static final long DAWN = 23000L;

    /** The length of one day in ticks. */
    private static final long DAY = 24000L;

    /** Which mobs an offhand item calls, by item id. */
    private static final Map<String, Set<String>> CALLED = Map.of(
        "minecraft:bone", Set.of("minecraft:skeleton", "minecraft:stray", "minecraft:bogged"),
        "minecraft:string", Set.of("minecraft:spider"),
        "minecraft:gunpowder", Set.of("minecraft:creeper"),
        "minecraft:rotten_flesh", Set.of("minecraft:zombie", "minecraft:husk")
    );

    private SlayingRules() {}

    /** Whether an offset sits inside the swept arc: the cone around the facing, {@code arcDegrees} wide. */
    public static boolean inArc(double dx, double dz, double faceX, double faceZ, double arcDegrees) {
        double reach = Math.sqrt(dx * dx + dz * dz);
        double facing = Math.sqrt(faceX * faceX + faceZ * faceZ);
        // at the swinger's own feet, without a facing, and on a full circle every bearing serves
        if (reach < 0.001 || facing < 1e-6 || arcDegrees >= 360.0) {
            return true;
        }
        double cos = (dx * faceX + dz * faceZ) / (reach * facing);
        // The half-angle is used because the arc is centred on the facing; for example a 90 degree
        // arc accepts cos >= about 0.707. The small epsilon keeps offsets exactly on the edge
        // inside.
        return cos >= Math.cos(Math.toRadians(arcDegrees / 2.0)) - 1e-9;
    }

    /**
     * The health fraction below which a mob is executed: the elite percent replaces the others, the honed
     * percent only raises the base, and the welcome party percent raises the result. Clamped to 0-100 percent
     * and returned as a fraction.
     */
    public static double executeThreshold(double base, double honed, double elite,
                                          double welcome, boolean isHoned, boolean isElite,
                                          boolean welcomeParty) {
        // Elite wins outright even when lower than base; honed can only raise base.
        double percent = isElite ? elite : isHoned ? Math.max(base, honed) : base;
        if (welcomeParty) {
            percent = Math.max(percent, welcome);
        }
        // Example: an elite percent of 150 clamps to 100 and returns 1.0.
        return Math.max(0.0, Math.min(100.0, percent)) / 100.0;
    }

    /**
     * A share of the kill's XP, rounded to whole points. The share is clamped to 0-1 and negative XP
     * counts as zero, so the result never exceeds the kill's own XP nor goes below zero.
     */
    public static int wellPoints(int xp, double share) {
        // Example: xp 7 with a share of 0.5 gives 3.5, which rounds to 4.
        return (int) Math.round(Math.max(0, xp) * Math.max(0.0, Math.min(1.0, share)));
    }

    /** A sweep's reach with the boost applied - the boost only ever raises the radius. */
    public static double arcRadius(double base, double boost) {
        return base * Math.max(1.0, boost);
    }

    /**
     * The knockback of an arc: a target at the arc's edge gets it scaled by {@code edgeScale} (never below
     * the base), any other gets the base knockback.
     */
    public static double arcKnockback(double base, boolean edge, double edgeScale) {
        return edge ? base * Math.max(1.0, edgeScale) : base;
    }

    /** Marks a kill lays: one, or the grown count (at least one) once grown. */
    public static int marks(boolean grown, int grownMarks) {
        return grown ? Math.max(1, grownMarks) : 1;
    }

    /**
     * The mob ids an item held offhand calls, or {@code null} when the item calls none.
     */
    public static @Nullable Set<String> calledBy(String offhandId) {
        return CALLED.get(offhandId);
    }

    /**
     * The absolute night in progress at {@code time}, or -1 during the day.
     * Night is DUSK <= time-of-day < DAWN.
     */
    public static long night(long time) {
        // floorMod keeps the time of day in 0 to 23999 even for negative time.
        long angry = Math.floorMod(time, DAY);
        if (angry < DUSK || angry >= DAWN) {
            return -1;
        }
        // Counts nights from the first dusk, so every tick of one night maps to the same number.
        // Example: time 37000 is night 1.
        return Math.floorDiv(time - DUSK, DAY);
    }

    /**
     * A mob's health rescaled from the {@code inflated} maximum to the {@code capped} one, keeping its share
     * and never exceeding the cap. A non-positive inflated maximum leaves the health unchanged.
     */
    public static float scaledHealth(float spawnHealth, double inflated, double capped) {
        // Example: 20 health out of an inflated 40, capped at 30, becomes 15.
        return inflated <= 0.0 ? spawnHealth : (float) Math.min(capped, spawnHealth * capped / inflated);
    }
}
