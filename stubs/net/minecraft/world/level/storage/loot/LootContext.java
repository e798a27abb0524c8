// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: one loot roll: its parameters and random.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final Optional<ResourceKey<LootTable>> table;

    LootContext(LootParams params, RandomSource random, Optional<ResourceKey<LootTable>> table) {
        this.params = params;
        this.random = random;
        this.table = table;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return params.getLuck();
    }

    public LootParams params() {
        return params;
    }

    public Optional<ResourceKey<LootTable>> getQueriedLootTableId() {
        return table;
    }

    public boolean hasParameter(LootContextParam<?> key) {
        return params.contextMap().has(key);
    }

    public <T> T getParameter(LootContextParam<T> key) {
        return params.getParameter(key);
    }

    /** The parameter's value, or null when the roll was not given it. */
    public <T> T getOptional(LootContextParam<T> key) {
        return params.getOptionalParameter(key);
    }

    public static class Builder {
        private final LootParams params;
        private Long seed;

        public Builder(LootParams params) {
            this.params = params;
        }

        public Builder withOptionalRandomSeed(long seed) {
            this.seed = seed == 0L ? null : seed;
            return this;
        }

        public LootContext create(Optional<ResourceKey<LootTable>> table) {
            RandomSource random = seed == null ? params.getLevel().getRandom() : RandomSource.create(seed);
            return new LootContext(params, random, table);
        }
    }
}
