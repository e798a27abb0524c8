/*
 * Finds the biome group at a position from the mod's wilds biome tags, returning the tag path
 * after its prefix, or an empty string when none matches.
 */
package no.garnera.ultimateskyblock.home;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;

/** The shared wilds lookup: a position's biome group from its {@code #ultimateskyblock:wilds/*} tag. */
final class Biomes {
    private Biomes() {}

    static String group(ServerLevel level, BlockPos pos) {
        var biome = level.getBiome(pos);
        // A one-element array, so the lambda can write the result.
        String[] found = {""};
        level.registryAccess().lookupOrThrow(Registries.BIOME).getTags().forEach(named -> {
            var id = named.key().location();
            // The empty check keeps the first match when a biome carries several wilds tags.
            if (found[0].isEmpty() && id.getNamespace().equals("ultimateskyblock") && id.getPath().startsWith("wilds/")
                    && biome.is(TagKey.create(Registries.BIOME, id))) {
                found[0] = id.getPath().substring("wilds/".length());
            }
        });
        return found[0];
    }
}
