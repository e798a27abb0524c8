package no.garnera.ultimateskyblock.ambition;

import java.util.Set;

/// Step reading without a server: a step's goal value, done-ness per kind, and which step is
/// first undone. Metrics supplies the live values.
public final class StepRules {
    private StepRules() {}

    /// The step's goal: the count it points at, or one for a step without a count.
    public static int need(AmbitionData.Step step, int[] counts) {
        // A count index of 2 with counts {4, 8, 16} gives a goal of 16; an index out of range
        // throws.
        return step.countIndex() < 0 ? 1 : counts[step.countIndex()];
    }

    public static boolean done(AmbitionData.Step step, int[] counts, Metrics metrics, boolean solo) {
        // A solo player with a solo alternative is judged only by it; the normal kind is not
        // checked.
        if (solo && step.hasSoloAlt()) return metrics.counter(step.soloArg()) >= step.soloN();
        int need = need(step, counts);
        return switch (step.kind()) {
            case "distinct" -> metrics.distinct(step.arg()) >= need;
            case "counter" -> metrics.counter(step.arg()) >= need;
            case "seal" -> metrics.seal(step.arg());
            case "advancement" -> metrics.advancement(step.arg());
            // The arg is the rank as text; a non-number throws.
            case "bestiary" -> metrics.bestiaryKinds(Integer.parseInt(step.arg())) >= need;
            case "works" -> metrics.worksHeld() >= need;
            case "ness_wanted" -> metrics.counter("wanted_catches") >= need;
            case "bane" -> metrics.baneAvenged();
            // Unknown kinds are never done, so a misspelt kind blocks its ambition.
            default -> false;
        };
    }

    /// The first undone step in order, or -1 when all are done.
    public static int nextUndone(AmbitionData.Ambition ambition, Set<String> done) {
        for (int i = 0; i < ambition.steps().size(); i++) {
            // Keys are "ambition:step", so the same step id under two ambitions stays apart.
            if (!done.contains(ambition.id() + ":" + ambition.steps().get(i).id())) return i;
        }
        return -1;
    }

    /// What a world can answer.
    public interface Metrics {
        int distinct(String set);

        /// A counter by its short name.
        long counter(String name);

        boolean seal(String id);

        boolean advancement(String id);

        /// The most bestiary kinds at or above the rank.
        int bestiaryKinds(int rank);

        /// How many works orders are held.
        int worksHeld();

        /// Whether a bane has been avenged at least once.
        boolean baneAvenged();
    }
}
