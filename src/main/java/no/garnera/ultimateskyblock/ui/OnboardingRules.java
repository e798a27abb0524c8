package no.garnera.ultimateskyblock.ui;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure rulings about the onboarding tour, made from hint and beat state alone. */
public final class OnboardingRules {
    /** The longest quiet period that still counts as quiet. */
    static final long MAX_QUIET = 12_000L;

    private OnboardingRules() {}

    /** A hint with a beat above 1 may be offered only once a hint of the previous beat in its system has been told. */
    public static boolean mayOfferForBeat(HintState state, Map<String, HintDef> table, String id) {
        HintDef def = table.get(id);
        // A hint not in the table, with no system, or at beat 0 or 1 is never gated.
        if (def == null || def.system().isEmpty() || def.beat() <= 1) return true;
        boolean anchored = false;
        for (HintDef other : table.values()) {
            if (other.system().equals(def.system()) && other.beat() == def.beat() - 1) {
                anchored = true;
                if (state.told(other.id())) return true;
            }
        }
        // with no previous-beat hint in the table, fail open instead of stranding the system
        return !anchored;
    }

    /** The hints to count as already told: every hint up to the highest passed beat of its system, except the
     * {@code joined_first} ones. */
    public static Set<String> credited(Set<String> facts, List<BeatTable.Row> beats, Collection<HintDef> table) {
        Set<String> passed = BeatFacts.passed(facts, beats);
        Map<String, Integer> highest = new HashMap<>();
        // Beat keys look like "<system>:<n>": "mine:3" and "mine:5" leave 5 as the highest for
        // "mine".
        for (String beat : passed) highest.merge(beat.substring(0, beat.lastIndexOf(':')), BeatFacts.beatNumber(beat), Math::max);
        Set<String> out = new HashSet<>();
        for (HintDef def : table) {
            Integer upTo = highest.get(def.system());
            // Beat 0 hints are never credited, and neither are hints triggered by "joined_first".
            if (upTo != null && def.beat() >= 1 && def.beat() <= upTo && !def.trigger().equals("joined_first")) out.add(def.id());
        }
        return out;
    }

    public static boolean lateJoiner(boolean recapAbsent, HintState state, Set<String> passedBeats) {
        return recapAbsent && !state.digest() && state.shows().isEmpty() && !state.told("welcome")
            && BeatFacts.anyBeatTwo(passedBeats);
    }

    /** Quiet while the quiet deadline is still ahead and no more than {@link #MAX_QUIET} away. */
    public static boolean quiet(HintState state, long now) {
        // A deadline more than MAX_QUIET ahead is treated as not quiet, so a far-off value cannot
        // silence hints for long.
        return state.quietUntil() > now && state.quietUntil() - now <= MAX_QUIET;
    }
}
