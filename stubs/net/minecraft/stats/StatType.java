// Stand-in for Minecraft's net.minecraft.stats.StatType: a kind of statistic over one registry; makes and caches its stats.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;

/**
 * Makes each value's Stat on its first get and caches it, so one value always maps to one Stat; no
 * formatter is kept.
 */
public class StatType<T> {
    private final Registry<T> registry;
    private final Component displayName;
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    public StatType(Registry<T> registry, Component displayName) {
        this.registry = registry;
        this.displayName = displayName;
    }

    public boolean contains(T value) {
        return stats.containsKey(value);
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "StatType{" + registry.key().identifier() + "}";
    }
}
