// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: a mob's memories, kept in a map.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    /**
     * An unregistered type gives empty here, where Minecraft throws IllegalStateException.
     */
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        @SuppressWarnings("unchecked")
        Optional<U> value = (Optional<U>) memories.get(type);
        return value == null ? Optional.empty() : value;
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return getMemory(type).isPresent();
    }

    /**
     * Any write registers the type here, while Minecraft drops writes to memories it has not
     * registered.
     */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, Optional.ofNullable(value));
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        memories.put(type, value.map(v -> (Object) v));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.put(type, Optional.empty());
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        return switch (status) {
            case REGISTERED -> value != null;
            case VALUE_PRESENT -> value != null && value.isPresent();
            // An unregistered type counts as absent here, where Minecraft answers false for every
            // status.
            case VALUE_ABSENT -> value == null || value.isEmpty();
        };
    }
}
