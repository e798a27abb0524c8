package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jspecify.annotations.Nullable;

/**
 * The regrowth decisions, sans blocks: the per-islet cooldown, the per-pass batch and its
 * shuffle, and the distance kept from players.
 */
public final class RegrowthRules {

    private RegrowthRules() {
    }

    /** Due when the islet was never restored, or its cooldown elapsed. */
    public static boolean due(long today, @Nullable Long last, int regrowDays) {
        // Zero or negative regrowDays makes every examined islet due each day; a stamp later than
        // today is never due.
        return last == null || today - last >= regrowDays;
    }

    /**
     * Which {@code perPass} of {@code candidates} indices heal: a shuffle seeded by
     * {@code seed}, cut to at most {@code perPass} entries.
     */
    public static java.util.List<Integer> pick(int candidates, int perPass, long seed) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < candidates; i++) {
            order.add(i);
        }
        Collections.shuffle(order, new Random(seed));
        // The sublist is copied so the result does not hold a view onto the shuffled list; a
        // perPass above the candidate count returns them all.
        return new ArrayList<>(order.subList(0, Math.min(perPass, order.size())));
    }

    /** A cell is only planted when no player is nearer than {@code radius} (block units). */
    public static boolean clearOfPlayers(double nearestDistance, int radius) {
        // Exactly at the radius counts as clear.
        return nearestDistance >= radius;
    }
}
