package no.garnera.ultimateskyblock.home;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.garnera.ultimateskyblock.SkyblockConfig;

/**
 * The comfort rule. One point per kind present in the room — present, not stacked: twenty shelves are one
 * shelf's worth.
 */
public final class ComfortRules {
    /** The kinds, in read order. */
    public static final List<String> KINDS = List.of("light", "soft", "green", "shelf", "hearth", "picture", "seat");

    private ComfortRules() {
    }

    /** The comfort point of the kinds present. */
    public static int score(Collection<String> present) {
        // Duplicates and kinds outside KINDS are dropped, so the result always falls between 0 and
        // 7. For example, {light, light, rug} gives 1.
        Set<String> kinds = new HashSet<>(present);
        kinds.retainAll(KINDS);
        return kinds.size();
    }

    /** The tier a score meets: 0 none · 1 cosy · 2 snug · 3 homely. */
    public static int level(int score, int cosy, int snug, int homely) {
        // Tiers are tested from the top down, so if the thresholds are misordered the highest one
        // that is met wins. For example, with cosy 2, snug 4 and homely 6, a score of 5 gives 2.
        return score >= homely ? 3 : score >= snug ? 2 : score >= cosy ? 1 : 0;
    }

    /** The kinds a room does not hold, in read order. */
    public static List<String> missing(Collection<String> present) {
        List<String> out = new ArrayList<>();
        for (String kind : KINDS) {
            if (!present.contains(kind)) {
                out.add(kind);
            }
        }
        return out;
    }

    /** The percentage knocked off a buy for a comfort score — earned from the cosy tier up. */
    public static int discountPercent(int score) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // A flat percent: every score at or above cosy earns the same amount.
        return score >= cfg.comfortCosy ? cfg.comfortCosyDiscountPercent : 0;
    }
}
