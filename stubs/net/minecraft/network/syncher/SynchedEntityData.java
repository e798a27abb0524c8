// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values, by accessor; the
// client's copy of an entity takes the server's values (packAll, assignValues).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataSerializer<?>> serializers;
    private boolean dirty;

    private SynchedEntityData(Map<Integer, Object> values, Map<Integer, EntityDataSerializer<?>> serializers) {
        this.values = values;
        this.serializers = serializers;
    }

    /** One synced value as the server sends it. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    /** Ids are unique across all classes here (the game numbers them per class hierarchy). */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
        // Unlike the game's set, this calls no change hook on the entity.
        Object old = values.put(accessor.id(), value);
        if (force || !java.util.Objects.equals(old, value)) dirty = true;
    }

    public boolean isDirty() { return dirty; }

    /** Every value, copied, as the server sends them to a client that tracks the entity. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> out = new ArrayList<>();
        for (Map.Entry<Integer, Object> value : values.entrySet()) out.add(pack(value.getKey(), serializers.get(value.getKey()), value.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> DataValue<T> pack(int id, EntityDataSerializer<T> serializer, Object value) {
        return new DataValue<>(id, serializer, serializer.copy((T) value));
    }

    /** Takes the values the server sent (those this entity defines). */
    public void assignValues(List<DataValue<?>> sent) {
        // Unlike the game, this calls no change hooks on the entity for the values it takes.
        for (DataValue<?> value : sent) if (values.containsKey(value.id())) values.put(value.id(), value.value());
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataSerializer<?>> serializers = new HashMap<>();

        public Builder() {}

        public Builder(Object holder) {}

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor.id(), value);
            serializers.put(accessor.id(), accessor.serializer());
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values, serializers);
        }
    }
}
