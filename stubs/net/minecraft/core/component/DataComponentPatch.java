// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: components set or removed over a prototype.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.jspecify.annotations.Nullable;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Null if the patch does not touch the type; empty if it removes it. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) changes.get(type);
    }

    public Map<DataComponentType<?>, Optional<?>> entries() {
        return changes;
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /** Applies this patch over a map of values. */
    public void applyTo(Map<DataComponentType<?>, Object> values) {
        changes.forEach((type, value) -> {
            if (value.isPresent()) values.put(type, value.get());
            else values.remove(type);
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.changes.equals(changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return new DataComponentPatch(changes);
        }
    }
}
