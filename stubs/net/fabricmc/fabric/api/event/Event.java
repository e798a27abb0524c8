// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: keeps every listener, in phase order, and an invoker that calls them.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    /** Listeners per phase, phases in the order first seen. */
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    /** Phase ordering edges: key runs before every value. */
    private final Map<Identifier, Set<Identifier>> before = new HashMap<>();
    /** Listeners in call order, rebuilt on every change. */
    private volatile List<T> sorted = List.of();
    private final T invoker;

    /**
     * The factory gets a live view of the listeners (always the current ones, in order) and
     * returns the invoker that calls them with the callback's result rules.
     */
    Event(Function<Iterable<T>, T> invokerFactory) {
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        Iterable<T> live = () -> sorted.iterator();
        this.invoker = invokerFactory.apply(live);
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        if (listener == null) throw new NullPointerException("listener");
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    public synchronized void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
        if (firstPhase.equals(secondPhase)) throw new IllegalArgumentException("phase ordered after itself: " + firstPhase);
        phases.computeIfAbsent(firstPhase, p -> new ArrayList<>());
        phases.computeIfAbsent(secondPhase, p -> new ArrayList<>());
        before.computeIfAbsent(firstPhase, p -> new LinkedHashSet<>()).add(secondPhase);
        rebuild();
    }

    /** The listeners in the order the invoker calls them. */
    public synchronized List<T> listeners() {
        return sorted;
    }

    /** Topological order of the phases (ties keep first-seen order), then listeners in registration order. */
    private void rebuild() {
        List<Identifier> order = new ArrayList<>();
        Map<Identifier, Integer> incoming = new HashMap<>();
        for (Identifier p : phases.keySet()) incoming.put(p, 0);
        for (Set<Identifier> targets : before.values()) {
            for (Identifier t : targets) incoming.merge(t, 1, Integer::sum);
        }
        Set<Identifier> done = new LinkedHashSet<>();
        while (done.size() < phases.size()) {
            Identifier next = null;
            for (Identifier p : phases.keySet()) {
                if (!done.contains(p) && incoming.get(p) == 0) { next = p; break; }
            }
            // A phase cycle throws here. Fabric API's event instead still orders phases that form
            // a cycle and only logs a warning.
            if (next == null) throw new IllegalStateException("cycle in event phase ordering: " + before);
            done.add(next);
            order.add(next);
            for (Identifier t : before.getOrDefault(next, Set.of())) incoming.merge(t, -1, Integer::sum);
        }
        List<T> all = new ArrayList<>();
        for (Identifier p : order) all.addAll(phases.get(p));
        sorted = List.copyOf(all);
    }

    @Override
    public String toString() {
        return "Event[" + sorted.size() + " listeners]";
    }
}
