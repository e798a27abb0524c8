package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Decides where the post summary opens: the waiting work when anything waits, otherwise the hub. */
public final class PostRoute {

    private PostRoute() {}

    public enum Kind { WAITING, HUB }

    /** WAITING when something waits, HUB otherwise. */
    public static Kind next(boolean somethingWaits) { return somethingWaits ? Kind.WAITING : Kind.HUB; }

    /** The waiting keys that have not arrived, followed by the waiting keys that have, in arrival order. */
    public static List<String> order(Collection<String> waiting, Collection<String> arrived) {
        // Duplicate waiting keys are dropped. Arrived keys that are not waiting are left out.
        Set<String> live = new LinkedHashSet<>(waiting);        // dedupe in first-seen order
        List<String> out = new ArrayList<>();
        for (String key : live) if (!arrived.contains(key)) out.add(key);
        // Arrived keys follow in the order of the arrived collection.
        for (String key : arrived) if (live.contains(key)) out.add(key);
        return out;
    }
}
