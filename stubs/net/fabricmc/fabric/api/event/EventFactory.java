// Stand-in for Fabric API's net.fabricmc.fabric.api.event.EventFactory: builds an Event from an invoker factory.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    /**
     * {@code invokerFactory} gets a live, ordered view of the listeners and returns the invoker;
     * the invoker applies the callback's result rule (all called, first non-PASS wins, first
     * false wins, ...).
     */
    public static <T> Event<T> create(Function<Iterable<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }
}
