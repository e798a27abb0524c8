// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: the mobs that may spawn, by category.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Unlike the game's class, this stub keeps no creature spawn probability and no mob spawn costs.
 */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {}

    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.spawners = spawners.isEmpty() ? Map.of() : new EnumMap<>(spawners);
    }

    public WeightedList<SpawnerData> getMobs(MobCategory category) {
        WeightedList<SpawnerData> list = spawners.get(category);
        return list != null ? list : WeightedList.of();
    }
}
