package no.garnera.ultimateskyblock.fishing;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/// Pure angling rules, free of Minecraft types.
public final class AnglingRules {
    /**
     * Earth lists are namespaced ids, so lookups must use the full "minecraft:" form.
     */
    private static final Set<String> LOAM = Set.of(
        "minecraft:dirt", "minecraft:sand", "minecraft:red_sand", "minecraft:gravel");
    private static final Set<String> SAND = Set.of("minecraft:sand", "minecraft:red_sand");
    /// Offhand item -> the earth target it selects.
    private static final Map<String, String> EARTH_SELECTORS = Map.of(
        "minecraft:dirt", "minecraft:dirt",
        "minecraft:sand", "minecraft:sand",
        "minecraft:red_sand", "minecraft:red_sand",
        "minecraft:gravel", "minecraft:gravel",
        "minecraft:clay", "minecraft:clay_ball",
        "minecraft:clay_ball", "minecraft:clay_ball",
        "minecraft:mud", "minecraft:mud",
        "minecraft:moss_block", "minecraft:moss_block",
        "minecraft:podzol", "minecraft:podzol");
    /// Items counted as pacing earth.
    private static final Set<String> PACING_EARTH = Set.of(
        "minecraft:ice", "minecraft:pointed_dripstone", "minecraft:dripstone_block",
        "minecraft:raw_copper", "minecraft:soul_sand", "minecraft:soul_soil",
        "minecraft:cinnabar", "minecraft:sulfur");

    /// Result of one pond cycle: the fish count now, and how many swim out.
    public record PondCycle(int fish, int out) {}

    private AnglingRules() {}

    /// Chum's multiplier for `clouds` spent, capped at the table's last entry.
    public static double chumFactor(int clouds, double[] table) {
        // No clouds, or an empty table, gives the neutral factor 1.
        if (clouds <= 0 || table.length == 0) {
            return 1;
        }
        // Clouds past the table's end reuse the last entry; for example, 5 clouds on a 3-entry
        // table uses table[2].
        return table[Math.min(clouds, table.length) - 1];
    }

    /// A single cloud at half the first table entry's effect.
    public static double loneChumFactor(double[] table) {
        // This halves the distance from 1. For example, if table[0] is 0.6, the result is 1 -
        // 0.4/2 = 0.8.
        return table.length == 0 ? 1 : 1 - (1 - table[0]) / 2;
    }

    public static int countedClouds(int clouds, double[] table) {
        // Clamped to the range 0 to table length, so negative input counts as 0.
        return Math.max(0, Math.min(clouds, table.length));
    }

    /// Rebite wait: uniform ticks between min and max, at least 1.
    public static int rebiteTicks(int min, int max, double u) {
        // A swapped min and max are reordered, and the result is never below 1.
        int lo = Math.max(1, Math.min(min, max));
        int hi = Math.max(lo, Math.max(min, max));
        // The min() guards u equal to 1, so the result stays at hi or below. For example, min 20,
        // max 40, u 0.5 gives 20 + 10 = 30.
        return lo + Math.min(hi - lo, (int) Math.floor(u * (hi - lo + 1)));
    }

    /// Chance of a table rebite after `ticks` at `rate` per tick, clamped to [0, 1].
    public static double rebiteTableChance(double tideBefore, double rate, int ticks) {
        // This takes the part of tideBefore outside [0, 1]: anything above 1 carries over, and a
        // negative value carries its deficit.
        double left = tideBefore - Math.max(0.0, Math.min(1.0, tideBefore));
        return Math.max(0.0, Math.min(1.0, left + rate * Math.max(0, ticks)));
    }

    /// Rebite route after a cut: junk rebites from the table without junk, anything else
    /// from the species.
    public enum Rebite { TABLE_NO_JUNK, SPECIES }

    public static Rebite cutRebite(VoidFishing.Category category) {
        return category == VoidFishing.Category.JUNK ? Rebite.TABLE_NO_JUNK : Rebite.SPECIES;
    }

    /// Clean-window ticks: each spinner adds its surplus over the base.
    public static int cleanTicks(int base, int spinner, int spinners) {
        // A spinner no better than the base adds nothing. For example, base 10, spinner 16, 2
        // spinners gives 10 + 2 × 6 = 22.
        return base + Math.max(0, spinners) * Math.max(0, spinner - base);
    }

    /// Order-independent key for a pair of ids.
    public static String pairKey(String a, String b) {
        // "b"+"a" and "a"+"b" both become "a+b". Ids that contain "+" could produce the same key
        // for different pairs.
        return a.compareTo(b) <= 0 ? a + "+" + b : b + "+" + a;
    }

    /// Catch-doubling chance: `perLevel` percent per level, clamped to [0, 1].
    public static double doubleChance(int level, double perLevel) {
        // Negative levels count as 0. For example, level 5 at 4% per level gives 0.2.
        return Math.max(0, Math.min(1, Math.max(0, level) * perLevel / 100));
    }

    /// One pond cycle: the fish count grows by one up to max; fish swim out only above
    /// the threshold.
    public static PondCycle pondCycle(int fish, int max, int above, int out) {
        // The cap is at least 1, so a pond never falls below one fish. A count above max is pulled
        // down to max.
        int now = Math.min(Math.max(1, max), Math.max(0, fish) + 1);
        // Fish swim out only when the new count is strictly above the threshold.
        return new PondCycle(now, now > above ? Math.max(0, out) : 0);
    }

    /// Rooter: the earth target an offhand item selects, or null for none.
    public static @Nullable String earthTarget(String offhand) {
        return EARTH_SELECTORS.get(offhand);
    }

    /// Rooter: whether the item is pacing earth.
    public static boolean pacingEarth(String item) {
        return PACING_EARTH.contains(item);
    }

    /// The angle between two vectors in degrees, 0 for parallel, 180 for antipodal; a zero
    /// offset gives 0, a zero look gives 180.
    public static double aimDegrees(double dx, double dy, double dz,
                                    double lx, double ly, double lz) {
        double to = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double look = Math.sqrt(lx * lx + ly * ly + lz * lz);
        // Near-zero lengths would divide by zero. When both are zero, the result is 0.
        if (to < 1.0E-9 || look < 1.0E-9) {
            return to < 1.0E-9 ? 0 : 180;
        }
        double cos = (dx * lx + dy * ly + dz * lz) / (to * look);
        // Rounding can push cos slightly past ±1, and acos would then return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    /// Hang height below the lower of buoy and feet, less `plain` and the depth.
    public static int buoyHang(int buoyY, int feetY, int plain, int depth) {
        // A negative depth counts as 0, so it never raises the hang height.
        return Math.min(buoyY, feetY) - plain - Math.max(0, depth);
    }

    /// Rooter: dirt, sand, red sand or gravel.
    public static boolean loam(String item) {
        return LOAM.contains(item);
    }

    /// The rolled count, but at least `least`.
    public static int loamCount(int rolled, int least) {
        return Math.max(rolled, least);
    }

    /// Sand or red sand.
    public static boolean sand(String item) {
        return SAND.contains(item);
    }

    /// Deep sight weight: a species the journal lacks gets its weight multiplied by
    /// `factor` (at least 1); others keep theirs.
    public static int sightWeight(int weight, boolean lacking, int factor) {
        // A factor below 1 is raised to 1, so a lacking species is never weighted down.
        return lacking ? weight * Math.max(1, factor) : weight;
    }

    /// The first lacking index, or 0 when none lacks.
    public static int sift(boolean[] lacking) {
        for (int i = 0; i < lacking.length; i++) {
            if (lacking[i]) {
                return i;
            }
        }
        // 0 is also the answer when index 0 is the one lacking, so callers can't tell the two
        // cases apart.
        return 0;
    }

    /// Maps a uniform roll into the top tenth of the size band (90-100%).
    public static double topTenth(double u) {
        // For example, u 0.5 gives 0.95. A roll outside [0, 1] is clamped first.
        return 0.9 + 0.1 * Math.max(0.0, Math.min(1.0, u));
    }

    /// Ticks that still fit under `max` after `added`, never negative.
    public static int extension(int ticks, int added, int max) {
        // For example, ticks 100, added 80, max 150 gives 70.
        return Math.max(0, Math.min(ticks, max - Math.max(0, added)));
    }

    /// Free reel: perks enabled, the perk held and a clean line.
    public static boolean freeReel(boolean perksEnabled, boolean hasPerk, boolean clean) {
        return perksEnabled && hasPerk && clean;
    }

    /// Base scaled by the boost (at least 1), rounded to the nearest tick.
    public static int boosted(int base, double boost) {
        return (int) Math.round(base * Math.max(1.0, boost));
    }

    /// Whether a time-of-day window overlaps the night, 13000 to 23000.
    public static boolean nightWindow(int from, int to) {
        // The window counts as open at the night's edges only if it extends past them. A window
        // that wraps past midnight (from > to) is not handled specially.
        return from < 23000 && to > 13000;
    }

    /// A 1-in-`oneIn` chance for a uniform roll; nonpositive odds never fire.
    public static boolean fine(double u, int oneIn) {
        // For example, oneIn 4 fires when u < 0.25.
        return oneIn > 0 && u < 1.0 / oneIn;
    }

    /// The mash multiplier compounded once per count.
    public static double mashFactor(double mash, int count) {
        // A negative count is treated as 0, which gives a factor of 1.
        return Math.pow(mash, Math.max(0, count));
    }
}
