// Stand-in for Minecraft's net.minecraft.tags.BiomeTags: the vanilla Biome tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    /**
     * No biome is bound to this tag here, unlike the game.
     */
    public static final TagKey<Biome> WATER_ON_MAP_OUTLINES = create("water_on_map_outlines");

    private BiomeTags() {
    }

    private static TagKey<Biome> create(String name) {
        return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }
}
