package no.garnera.ultimateskyblock.eater;

import java.util.Optional;
import java.util.Set;

/**
 * Pure rules for the Eater's children: four legends, each of which grants one rule once landed.
 */
public final class ChildRules {
    public static final String OLD_HUNGRY = "old_hungry";
    public static final String WHALE = "the_lantern_whale";
    public static final String KING = "the_hollow_king";
    public static final String COIL = "the_coil";

    /** The rules granted by the landed children; {@link #NONE} grants nothing. */
    public record Rules(int revealBonus, int perchBonus, boolean whaleLanternWards,
                        double lineHoldFactor) {
        public static final Rules NONE = new Rules(0, 0, false, 1.0);
    }

    private ChildRules() {}

    /**
     * Only these four legend ids count as children.
     */
    public static boolean child(String legendId) {
        return OLD_HUNGRY.equals(legendId) || WHALE.equals(legendId)
                || KING.equals(legendId) || COIL.equals(legendId);
    }

    /** Each landed child turns on its own rule; the others keep their neutral values. */
    public static Rules rules(Set<String> landed, int bonusTicks, double coilHoldFactor) {
        // The King grants the reveal bonus, Old Hungry the perch bonus, the Whale lantern wards
        // and the Coil the hold factor; an empty set gives values equal to Rules.NONE.
        return new Rules(
                landed.contains(KING) ? bonusTicks : 0,
                landed.contains(OLD_HUNGRY) ? bonusTicks : 0,
                landed.contains(WHALE),
                landed.contains(COIL) ? coilHoldFactor : 1.0);
    }

    /** The page line key for a landing; none for anything but a child. */
    public static Optional<String> line(String legendId) {
        // A child's key is "child." followed by its legend id, e.g. "child.the_coil".
        return child(legendId) ? Optional.of("child." + legendId) : Optional.empty();
    }
}
