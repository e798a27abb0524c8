package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.List;

/**
 * The kill ledger's arithmetic, apart from the game. Progress is counted in halves: two halves
 * make one kill, and a rank is reached at twice its kill threshold.
 */
public final class Ledger {

    /** The five kill ranks. */
    public static final int RANKS = 5;

    /** All rank bits: bit N for rank N, ranks 1 to 5. */
    public static final int ALL = (1 << (RANKS + 1)) - 2;

    /**
     * Used when migrating whole-kill counts into halves.
     */
    public static final int[] OLD_THRESHOLDS = {10, 30, 80, 200, 500};

    /** The result of moving whole kills onto half-kills. */
    public record Moved(int halves, int claimed) {
    }

    private Ledger() {
    }

    /**
     * The milestone keys for a change in ranks held: "first_rank" when the first is gained,
     * "second_rank" when the second is.
     */
    public static List<String> rankMilestones(int heldBefore, int heldAfter) {
        List<String> out = new ArrayList<>(2);
        if (heldBefore == 0 && heldAfter >= 1) {
            out.add("first_rank");
        }
        // Gaining two ranks at once, 0 to 2, yields both keys.
        if (heldBefore <= 1 && heldAfter >= 2) {
            out.add("second_rank");
        }
        return out;
    }

    /** A rank's ledger bit. */
    public static int bit(int rank) {
        return 1 << rank;
    }

    /** Bits 1..rank: a page's mask after N claimed ranks; out-of-range ranks clamp to {0, ALL}. */
    public static int upTo(int rank) {
        // upTo(2) = 0b110 = 6; upTo(9) clamps to 62 and upTo(-1) to 0.
        return ALL & ((1 << (Math.max(0, Math.min(RANKS, rank)) + 1)) - 2);
    }

    /** The rank bits reached at {@code halves}. */
    public static int reached(int halves, int[] thresholds) {
        int mask = 0;
        // A threshold array shorter than five caps the ranks that can be reached.
        for (int rank = 1; rank <= Math.min(RANKS, thresholds.length); rank++) {
            // Widened to long so a large threshold cannot overflow when doubled; threshold 10
            // needs 20 halves.
            if (halves >= 2L * thresholds[rank - 1]) {
                mask |= bit(rank);
            }
        }
        return mask;
    }

    /** The rank a page shows at {@code halves}: the highest continuous rank from I. */
    public static int rank(int halves, int[] thresholds) {
        int reached = reached(halves, thresholds);
        int rank = 0;
        while (rank < RANKS && (reached & bit(rank + 1)) != 0) {
            rank++;
        }
        return rank;
    }

    /** The rank bits newly crossed between two readings. */
    public static int crossed(int before, int after, int[] thresholds) {
        return reached(after, thresholds) & ~reached(before, thresholds);
    }

    /** The rank bits reached and not yet claimed. */
    public static int due(int halves, int claimed, int[] thresholds) {
        // Masked with ALL so stray claimed bits outside ranks 1 to 5 never show as due.
        return reached(halves, thresholds) & ~claimed & ALL;
    }

    /** The next rank's halves, or -1 at the top. */
    public static int nextHalves(int halves, int[] thresholds) {
        int rank = rank(halves, thresholds);
        // At rank 2 with thresholds {10,30,80,…} the next is 2*80 = 160 halves.
        return rank >= Math.min(RANKS, thresholds.length) ? -1 : 2 * thresholds[rank];
    }

    /** A rank as a roman numeral ("I".."V"; "-" for anything else). */
    public static String numeral(int rank) {
        return switch (rank) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "-";
        };
    }

    /** Halves as kills: "3" on the nose, "3.5" when a half hangs loose. */
    public static String kills(int halves) {
        // 7 halves prints "3.5", 6 prints "3".
        return halves % 2 == 0 ? String.valueOf(halves / 2)
                : String.format(java.util.Locale.ROOT, "%d.5", halves / 2);
    }

    /** Doubles whole kills into halves (capped at the int range) and marks the ranks they reach
     *  under the old thresholds. */
    public static Moved migrate(int kills, int[] oldThresholds) {
        // Negative kills count as 0; 2 billion kills cap at Integer.MAX_VALUE halves.
        int halves = (int) Math.min(Integer.MAX_VALUE, 2L * Math.max(0, kills));
        return new Moved(halves, reached(halves, oldThresholds));
    }

    /** The best of the given factors, at least 1, capped at {@code max} (itself never below 1). */
    public static double factor(double[] factors, double max) {
        double best = 1.0;
        for (double factor : factors) {
            best = Math.max(best, factor);
        }
        // Factors below 1 never shrink the result; a max below 1 is raised to 1.
        return Math.min(best, Math.max(1.0, max));
    }

    /** Halves scaled by a factor, rounded, floored at 0. */
    public static int scaled(int halves, double factor) {
        // 5 halves at 1.5 gives 7.5, rounded to 8; negative results floor to 0.
        return (int) Math.max(0L, Math.round(halves * factor));
    }
}
