// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: keys of vanilla biomes.
package net.minecraft.world.level.biome;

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
}
