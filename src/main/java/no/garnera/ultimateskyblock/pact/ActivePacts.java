package no.garnera.ultimateskyblock.pact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The set of pacts in force, with the heat and circle it adds up to.
 */
public final class ActivePacts {

    /** The empty set: no pacts at all. */
    public static final ActivePacts NONE = new ActivePacts(EnumSet.noneOf(Pact.class));

    /**
     * An EnumSet, so iteration, ids() and list() follow declaration order and equality ignores
     * insertion order; never mutated after construction.
     */
    private final Set<Pact> pacts;

    private ActivePacts(Set<Pact> pacts) {
        this.pacts = pacts;
    }

    /** A set of pacts, sharing the empty set rather than allocating when there are none. */
    public static ActivePacts of(Collection<Pact> pacts) {
        // Copying detaches the set from the caller's collection; the empty check is needed because
        // EnumSet.copyOf throws on an empty non-EnumSet collection.
        return pacts.isEmpty() ? NONE : new ActivePacts(EnumSet.copyOf(pacts));
    }

    /** A set read back from stored ids, dropping any id this build does not know. */
    public static ActivePacts ofIds(Collection<String> ids) {
        List<Pact> pacts = new ArrayList<>();
        for (String id : ids) {
            // Duplicate ids collapse into one pact once copied into the set.
            Pact pact = Pact.byId(id);
            if (pact != null) {
                pacts.add(pact);
            }
        }
        return of(pacts);
    }

    /** Whether the given pact is in the set. */
    public boolean has(Pact pact) {
        return pacts.contains(pact);
    }

    public boolean isEmpty() {
        return pacts.isEmpty();
    }

    /** The heat of the set with no crew size applied and kept wake enabled. */
    public int heat() {
        return heat(0, true);
    }

    /**
     * The heat the set gives a crew of {@code crew} players, with or without kept wake. Each pact is read through
     * {@link Pact#heatFor}, with "No Second Dawn" passed along when it is part of the set.
     */
    public int heat(int crew, boolean keptWakeEnabled) {
        // Read once up front because No Second Dawn zeroes the heat of Heavy Souls and Frail
        // Hearts, whichever order the set is walked in.
        boolean dawn = has(Pact.NO_SECOND_DAWN);
        int sum = 0;
        for (Pact pact : pacts) {
            // With crew 0 and No Second Dawn present, e.g. {No Second Dawn, Heavy Souls} sums 6 +
            // 0 = 6, not 9.
            sum += pact.heatFor(crew, keptWakeEnabled, dawn);
        }
        return sum;
    }

    public List<Pact> list() {
        // An unmodifiable snapshot, so callers cannot change the set through it.
        return List.copyOf(pacts);
    }

    /** The ids in the set. */
    public List<String> ids() {
        return list().stream().map(Pact::id).toList();
    }

    /**
     * The circle the set carries: the highest circle among its pacts, or 0 for an empty set.
     */
    public int circle() {
        int top = 0;
        for (Pact pact : pacts) {
            // Starting at 0 makes an empty set report circle 0, below every real pact's circle.
            top = Math.max(top, pact.circle());
        }
        return top;
    }

    /**
     * The factor to apply for a pact: {@code factor} when the pact is in the set, otherwise 1.
     */
    public double scale(Pact pact, double factor) {
        return has(pact) ? factor : 1.0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the pact sets, so NONE equals any other empty instance.
        return o instanceof ActivePacts other && this.pacts.equals(other.pacts);
    }

    @Override
    public int hashCode() {
        return pacts.hashCode();
    }

    @Override
    public String toString() {
        return "ActivePacts" + ids() + " heat " + heat();
    }

}
