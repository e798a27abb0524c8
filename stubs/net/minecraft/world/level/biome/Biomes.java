// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: keys of vanilla biomes, and those the mod's data names
// registered with their precipitation, temperature and monsters (the Nether's five among them: ghasts in soul sand
// valleys, endermen in warped forests).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;

/**
 * Holds biome keys and registers thirteen biomes, each only where the registry has no bound entry
 * by that name.
 */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> THE_VOID = key("the_void");
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> WARPED_FOREST = key("warped_forest");
    public static final ResourceKey<Biome> CRIMSON_FOREST = key("crimson_forest");
    public static final ResourceKey<Biome> BASALT_DELTAS = key("basalt_deltas");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    /** Registers the vanilla biomes the registry does not hold yet (the game reads them from its data pack). */
    public static void bootstrap(Registry<Biome> biomes) {
        // The overworld's land biomes have its common monsters.
        MobSpawnSettings monsters = new MobSpawnSettings(java.util.Map.of(net.minecraft.world.entity.MobCategory.MONSTER,
                net.minecraft.util.random.WeightedList.<MobSpawnSettings.SpawnerData>builder()
                        .add(new MobSpawnSettings.SpawnerData(net.minecraft.world.entity.EntityTypes.ZOMBIE, 4, 4), 95)
                        .add(new MobSpawnSettings.SpawnerData(net.minecraft.world.entity.EntityTypes.SKELETON, 4, 4), 100)
                        .add(new MobSpawnSettings.SpawnerData(net.minecraft.world.entity.EntityTypes.SPIDER, 4, 4), 100)
                        .add(new MobSpawnSettings.SpawnerData(net.minecraft.world.entity.EntityTypes.CREEPER, 4, 4), 100).build()));
        // Every overworld biome here shares one list of four monsters and has no creatures, unlike
        // Minecraft, whose plains also spawn slimes, endermen, witches and zombie villagers, with
        // animals as creatures.
        register(biomes, "plains", Biome.Precipitation.RAIN, 0.8F, monsters);
        register(biomes, "sunflower_plains", Biome.Precipitation.RAIN, 0.8F, monsters);
        register(biomes, "forest", Biome.Precipitation.RAIN, 0.7F, monsters);
        register(biomes, "birch_forest", Biome.Precipitation.RAIN, 0.6F, monsters);
        register(biomes, "snowy_plains", Biome.Precipitation.SNOW, 0.0F, monsters);
        register(biomes, "desert", Biome.Precipitation.NONE, 2.0F, monsters);
        register(biomes, "the_void", Biome.Precipitation.NONE, 0.5F, MobSpawnSettings.EMPTY);
        // The Nether biomes here list monsters only, while Minecraft's also spawn striders as
        // creatures.
        register(biomes, "nether_wastes", Biome.Precipitation.NONE, 2.0F, monsters(WeightedList.<MobSpawnSettings.SpawnerData>builder()
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.GHAST, 4, 4), 50)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.ZOMBIFIED_PIGLIN, 4, 4), 100)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.MAGMA_CUBE, 4, 4), 2)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.ENDERMAN, 4, 4), 1)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.PIGLIN, 4, 4), 15)));
        register(biomes, "soul_sand_valley", Biome.Precipitation.NONE, 2.0F, monsters(WeightedList.<MobSpawnSettings.SpawnerData>builder()
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.SKELETON, 5, 5), 20)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.GHAST, 4, 4), 50)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.ENDERMAN, 4, 4), 1)));
        register(biomes, "warped_forest", Biome.Precipitation.NONE, 2.0F, monsters(WeightedList.<MobSpawnSettings.SpawnerData>builder()
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.ENDERMAN, 1, 4), 1)));
        register(biomes, "crimson_forest", Biome.Precipitation.NONE, 2.0F, monsters(WeightedList.<MobSpawnSettings.SpawnerData>builder()
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.ZOMBIFIED_PIGLIN, 2, 4), 1)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.HOGLIN, 3, 4), 9)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.PIGLIN, 3, 4), 5)));
        register(biomes, "basalt_deltas", Biome.Precipitation.NONE, 2.0F, monsters(WeightedList.<MobSpawnSettings.SpawnerData>builder()
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.GHAST, 1, 1), 40)
                .add(new MobSpawnSettings.SpawnerData(EntityTypes.MAGMA_CUBE, 2, 5), 100)));
        register(biomes, "the_end", Biome.Precipitation.NONE, 0.5F, MobSpawnSettings.EMPTY);
    }

    private static MobSpawnSettings monsters(WeightedList.Builder<MobSpawnSettings.SpawnerData> list) {
        return new MobSpawnSettings(java.util.Map.of(MobCategory.MONSTER, list.build()));
    }

    private static void register(Registry<Biome> biomes, String name, Biome.Precipitation precipitation, float temperature,
            MobSpawnSettings mobs) {
        if (biomes.get(Identifier.withDefaultNamespace(name)).filter(h -> h.isBound()).isEmpty()) {
            biomes.registerEntry(key(name), new Biome(precipitation, temperature, mobs));
        }
    }
}
