// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: the level, parameters and luck of a loot roll.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    /** The parameter values of a roll, by key. */
    public static final class ContextMap {
        private final Map<LootContextParam<?>, Object> values;

        ContextMap(Map<LootContextParam<?>, Object> values) {
            this.values = Map.copyOf(values);
        }

        public boolean has(LootContextParam<?> key) {
            return values.containsKey(key);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(LootContextParam<T> key) {
            return (T) values.get(key);
        }

        public <T> T getOrThrow(LootContextParam<T> key) {
            T value = get(key);
            if (value == null) throw new java.util.NoSuchElementException(key.toString());
            return value;
        }
    }

    private final ServerLevel level;
    private final ContextMap params;
    private final float luck;

    public LootParams(ServerLevel level, ContextMap params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ContextMap contextMap() {
        return params;
    }

    public float getLuck() {
        return luck;
    }

    public <T> T getParameter(LootContextParam<T> key) {
        return params.getOrThrow(key);
    }

    public <T> T getOptionalParameter(LootContextParam<T> key) {
        return params.get(key);
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public <T> Builder withParameter(LootContextParam<T> key, T value) {
            params.put(key, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParam<T> key, T value) {
            if (value == null) params.remove(key);
            else params.put(key, value);
            return this;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** Checks the parameters against the set: every required one given, none outside it. */
        public LootParams create(LootContextParamSet set) {
            for (LootContextParam<?> key : params.keySet()) {
                if (!set.isAllowed(key)) throw new IllegalArgumentException("Parameter not allowed in this loot set: " + key);
            }
            for (LootContextParam<?> key : set.required()) {
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing required loot parameter: " + key);
            }
            return new LootParams(level, new ContextMap(params), luck);
        }
    }
}
