/*
 * Adapts one world toggle to the Feature interface by handing register, perfLabels and
 * isolationProblems to the stored Runnable, label list and probe function.
 */
package no.garnera.ultimateskyblock.lore;

import java.util.List;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Feature;

/** World-feature instance: an id, its registration, perf labels and an isolation probe. */
public record WldFeature(String id, Runnable registration, List<String> labels,
        Function<MinecraftServer, List<String>> isolation) implements Feature {
    /**
     * Without a probe, isolationProblems returns an empty list for every server.
     */
    public WldFeature(String id, Runnable registration, List<String> labels) {
        this(id, registration, labels, server -> List.of());
    }

    @Override public void register() {
        registration.run();
    }

    @Override public List<String> perfLabels() {
        return labels;
    }

    @Override public List<String> isolationProblems(MinecraftServer server) {
        return isolation.apply(server);
    }
}
