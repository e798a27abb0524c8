// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructures: keys of vanilla structures, and
// those the mod's tags and data name, registered (the game reads them from its data pack): the stronghold, and the swamp
// hut, ocean monument and pillager outpost as single pieces, which may start in the overworld's land biomes; the nether
// fortress, in the Nether's biomes, and the bastion remnant as a single piece, in those but the basalt deltas.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

public final class BuiltinStructures {
    public static final ResourceKey<Structure> FORTRESS = key("fortress");
    public static final ResourceKey<Structure> BASTION_REMNANT = key("bastion_remnant");
    public static final ResourceKey<Structure> STRONGHOLD = key("stronghold");
    public static final ResourceKey<Structure> SWAMP_HUT = key("swamp_hut");
    public static final ResourceKey<Structure> OCEAN_MONUMENT = key("monument");
    public static final ResourceKey<Structure> PILLAGER_OUTPOST = key("pillager_outpost");

    private BuiltinStructures() {}

    private static ResourceKey<Structure> key(String name) {
        return ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(name));
    }

    public static void bootstrap(Registry<Structure> structures, RegistryAccess access) {
        Registry<Biome> biomes = access.lookupOrThrow(Registries.BIOME);
        List<Holder<Biome>> land = java.util.stream.Stream.of("plains", "sunflower_plains", "forest", "birch_forest", "snowy_plains", "desert")
                .flatMap(name -> biomes.get(Identifier.withDefaultNamespace(name)).stream()).map(h -> (Holder<Biome>) h).toList();
        // Every overworld structure here shares these six land biomes; in the game each takes its
        // biomes from its own tag, so monuments, for one, start only in deep oceans.
        Structure.StructureSettings settings = new Structure.StructureSettings(HolderSet.direct(land));
        structures.registerEntry(STRONGHOLD, new StrongholdStructure(settings));
        structures.registerEntry(SWAMP_HUT, new SinglePieceStructure(settings, 7, 7, 9));
        structures.registerEntry(OCEAN_MONUMENT, new SinglePieceStructure(settings, 58, 23, 58));
        structures.registerEntry(PILLAGER_OUTPOST, new SinglePieceStructure(settings, 15, 23, 15));
        List<Holder<Biome>> nether = java.util.stream.Stream.of("nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest", "basalt_deltas")
                .flatMap(name -> biomes.get(Identifier.withDefaultNamespace(name)).stream()).map(h -> (Holder<Biome>) h).toList();
        structures.registerEntry(FORTRESS, new NetherFortressStructure(new Structure.StructureSettings(HolderSet.direct(nether))));
        structures.registerEntry(BASTION_REMNANT, new SinglePieceStructure(new Structure.StructureSettings(HolderSet.direct(
                nether.stream().filter(h -> !h.is(Identifier.withDefaultNamespace("basalt_deltas"))).toList())), 48, 32, 48));
    }
}
