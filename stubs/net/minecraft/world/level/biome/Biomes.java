// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: keys of vanilla biomes, and those the mod's data names
// registered with their precipitation and temperature.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> THE_VOID = key("the_void");
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    /** Registers the vanilla biomes the registry does not hold yet (the game reads them from its data pack). */
    public static void bootstrap(Registry<Biome> biomes) {
        register(biomes, "plains", Biome.Precipitation.RAIN, 0.8F);
        register(biomes, "sunflower_plains", Biome.Precipitation.RAIN, 0.8F);
        register(biomes, "forest", Biome.Precipitation.RAIN, 0.7F);
        register(biomes, "birch_forest", Biome.Precipitation.RAIN, 0.6F);
        register(biomes, "snowy_plains", Biome.Precipitation.SNOW, 0.0F);
        register(biomes, "desert", Biome.Precipitation.NONE, 2.0F);
        register(biomes, "the_void", Biome.Precipitation.NONE, 0.5F);
        register(biomes, "nether_wastes", Biome.Precipitation.NONE, 2.0F);
        register(biomes, "soul_sand_valley", Biome.Precipitation.NONE, 2.0F);
        register(biomes, "the_end", Biome.Precipitation.NONE, 0.5F);
    }

    private static void register(Registry<Biome> biomes, String name, Biome.Precipitation precipitation, float temperature) {
        if (biomes.get(Identifier.withDefaultNamespace(name)).filter(h -> h.isBound()).isEmpty()) {
            biomes.registerEntry(key(name), new Biome(precipitation, temperature));
        }
    }
}
