/*
 * Turns a list of perk lanes into column slots, then into pixel spans, and tests clicks against
 * them. slots picks each column, span splits a total width into equal columns separated by gaps,
 * and hit finds the slot whose span contains an x coordinate.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.List;

// Each perk sits in its lane's column; if any two perks share a lane, all are laid out in order instead.
public final class PerkLayout {
    private PerkLayout() {}

    public record Slot(int col, int cols) {}

    public static List<Slot> slots(List<Perk.Lane> lanes) {
        boolean shared = lanes.size() != lanes.stream().distinct().count();
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < lanes.size(); i++) {
            out.add(shared
                ? new Slot(i, lanes.size())
                : new Slot(lanes.get(i).ordinal(), Perk.Lane.values().length));
        }
        return out;
    }

    public static int[] span(Slot slot, int total, int gap) {
        // For total 100, gap 4 and 3 columns, width is (100 - 8) / 3 = 30, and column 2 starts at
        // 68. Integer division leaves leftover pixels at the right edge.
        int width = (total - gap * (slot.cols() - 1)) / slot.cols();
        return new int[]{slot.col() * (width + gap), width};
    }

    public static int hit(List<Slot> slots, int total, int gap, int x) {
        for (int i = 0; i < slots.size(); i++) {
            int[] span = span(slots.get(i), total, gap);
            if (x >= span[0] && x < span[0] + span[1]) {
                return i;
            }
        }
        // Returns -1 for an x that falls in a gap or outside every span.
        return -1;
    }
}
