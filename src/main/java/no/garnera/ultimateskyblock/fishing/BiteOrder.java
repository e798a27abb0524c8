package no.garnera.ultimateskyblock.fishing;

import java.util.List;
import java.util.function.Function;

/// The order in which claims on a bite are consulted.
public final class BiteOrder {
    public enum Kind {
        RE_BITE,
        HOT_WATER,
        HORROR,
        PULL,
        BOSS,
        FIRST_CAST,
        TABLE,
        LEGEND,
        SPECIES
    }

    /**
     * List order is priority: earlier kinds override later ones. Reordering this list changes
     * which claim wins a bite.
     */
    public static final List<Kind> KINDS = List.of(
        Kind.RE_BITE, Kind.HOT_WATER, Kind.HORROR, Kind.PULL, Kind.BOSS,
        Kind.FIRST_CAST, Kind.TABLE, Kind.LEGEND, Kind.SPECIES);

    /// Walk the kinds in order; the first non-null answer wins, otherwise null.
    public static <T> T walk(Function<Kind, T> decider) {
        // The decider runs lazily, so kinds after the first answer are never asked.
        for (Kind kind : KINDS) {
            T answer = decider.apply(kind);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    private BiteOrder() {}
}
