/*
 * Tells the player, for one hotbar slot, whether its charm effect counts, where counting is an
 * ordered list of slot indices and effects holds each slot's effect id, or null for an empty slot.
 * line() places the slot in one status: it counts (with its rank), it duplicates a counting slot,
 * it is behind three counted slots, or it is not usable. Line.key and Line.args turn that status
 * into a translation key and its arguments.
 */
package no.garnera.ultimateskyblock.ui;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class CharmCount {

    public enum Status { COUNTS, SAME_AS, BEHIND_THREE, NOT_IN_HOTBAR }

    /**
     * slot and other are 0-based and shown 1-based by args(); rank is the 1-based position in the
     * counting list.
     */
    public record Line(Status status, int slot, int rank, int other) {
        public String key() {
            return switch (status) {
                case COUNTS -> "charm.ultimateskyblock.counts.counts";
                case SAME_AS -> "charm.ultimateskyblock.counts.same_as";
                case BEHIND_THREE -> "charm.ultimateskyblock.counts.behind";
                case NOT_IN_HOTBAR -> "charm.ultimateskyblock.counts.hotbar_only";
            };
        }

        public Object[] args() {
            return switch (status) {
                case COUNTS -> new Object[] { slot + 1, rank, 3 };
                case SAME_AS -> new Object[] { other + 1 };
                case BEHIND_THREE, NOT_IN_HOTBAR -> new Object[] {};
            };
        }
    }

    private CharmCount() {}

    public static Line line(List<Integer> counting, List<String> effects, int slot) {
        // An out-of-range or empty slot reports NOT_IN_HOTBAR with slot -1.
        if (slot < 0 || slot >= effects.size() || effects.get(slot) == null) {
            return new Line(Status.NOT_IN_HOTBAR, -1, 0, -1);
        }
        int at = counting.indexOf(slot);
        if (at >= 0) return new Line(Status.COUNTS, slot, at + 1, -1);

        @Nullable Integer same = null;
        // Finds the first counting slot with the same effect; indices past the end of effects are
        // skipped.
        for (int c : counting) {
            if (c < effects.size() && effects.get(slot).equals(effects.get(c))) { same = c; break; }
        }
        if (same != null) return new Line(Status.SAME_AS, slot, 0, same);

        // A slot that is neither counted nor a duplicate is BEHIND_THREE once three or more slots
        // count. Otherwise it is NOT_IN_HOTBAR, so with counting [0, 2] and a distinct effect in
        // slot 5 the result is NOT_IN_HOTBAR.
        return counting.size() >= 3
                ? new Line(Status.BEHIND_THREE, slot, 0, -1)
                : new Line(Status.NOT_IN_HOTBAR, -1, 0, -1);
    }
}
