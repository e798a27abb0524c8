package no.garnera.ultimateskyblock.ui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Turns a player's fact ids into the beats they have passed. */
public final class BeatFacts {
    private BeatFacts() {}

    public static Set<String> passed(Set<String> facts) {
        return passed(facts, BeatTable.rows());
    }

    /** Ids in "system:beat" form, sorted. */
    public static Set<String> passed(Set<String> facts, List<BeatTable.Row> rows) {
        Set<String> out = new TreeSet<>();
        for (BeatTable.Row row : rows)
            if (holds(row.passedBy(), facts)) out.add(row.system() + ":" + row.beat());
        return out;
    }

    /** A "*" suffix matches by prefix; anything else needs an exact match. */
    static boolean holds(String passedBy, Set<String> facts) {
        if (passedBy.endsWith("*")) {
            // A bare "*" gives an empty prefix, which matches any fact but still needs at least
            // one fact.
            String prefix = passedBy.substring(0, passedBy.length() - 1);
            return facts.stream().anyMatch(f -> f.startsWith(prefix));
        }
        return facts.contains(passedBy);
    }

    /** The systems the given beats belong to. */
    public static Set<String> systems(Set<String> passedBeats) {
        Set<String> out = new HashSet<>();
        // Splits at the last colon, so a system name may itself hold colons.
        for (String beat : passedBeats) out.add(beat.substring(0, beat.lastIndexOf(':')));
        return out;
    }

    /** Whether any passed beat is numbered two or higher. */
    public static boolean anyBeatTwo(Set<String> passedBeats) {
        return passedBeats.stream().anyMatch(beat -> beatNumber(beat) >= 2);
    }

    static int beatNumber(String beat) {
        // Throws NumberFormatException if the part after the last colon is not an integer.
        return Integer.parseInt(beat.substring(beat.lastIndexOf(':') + 1));
    }
}
