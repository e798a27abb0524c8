// Stand-in for Minecraft's net.minecraft.core.IdMapper: numbers values in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        // Adding a value that is already present does nothing here, while Minecraft's IdMapper
        // gives it the next id again.
        if (!ids.containsKey(value)) {
            ids.put(value, byId.size());
            byId.add(value);
        }
    }

    public synchronized void addMapping(T value, int id) {
        ids.put(value, id);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
    }

    @Override public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? DEFAULT : id;
    }

    @Override public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public synchronized boolean contains(int id) { return byId(id) != null; }

    @Override public synchronized int size() { return ids.size(); }

    @Override public synchronized Iterator<T> iterator() { return List.copyOf(byId).stream().filter(java.util.Objects::nonNull).iterator(); }
}
