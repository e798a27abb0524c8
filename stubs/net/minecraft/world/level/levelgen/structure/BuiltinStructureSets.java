// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructureSets: the vanilla structure sets of
// the structures the stand-in registers, with the game's spread and weights (the game reads them from its data pack).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public final class BuiltinStructureSets {
    private BuiltinStructureSets() {}

    public static void bootstrap(Registry<StructureSet> sets, RegistryAccess access) {
        Registry<Structure> structures = access.lookupOrThrow(Registries.STRUCTURE);
        register(sets, structures, "strongholds", BuiltinStructures.STRONGHOLD, new ConcentricRingsStructurePlacement(32, 3, 128));
        register(sets, structures, "swamp_huts", BuiltinStructures.SWAMP_HUT, new RandomSpreadStructurePlacement(32, 8, 14357620));
        // The game's monument set spreads triangularly, but no spread type is given here.
        register(sets, structures, "ocean_monuments", BuiltinStructures.OCEAN_MONUMENT, new RandomSpreadStructurePlacement(32, 5, 10387313));
        // The game's outpost set also thins outposts to a 0.2 frequency and keeps them away from
        // villages.
        register(sets, structures, "pillager_outposts", BuiltinStructures.PILLAGER_OUTPOST, new RandomSpreadStructurePlacement(32, 8, 165745296));
        register(sets, structures, "nether_complexes", new RandomSpreadStructurePlacement(27, 4, 30084232),
                Map.entry(BuiltinStructures.FORTRESS, 2), Map.entry(BuiltinStructures.BASTION_REMNANT, 3));
    }

    private static void register(Registry<StructureSet> sets, Registry<Structure> structures, String name,
            ResourceKey<Structure> structure, StructurePlacement placement) {
        register(sets, structures, name, placement, Map.entry(structure, 1));
    }

    /** A set of the structures registered among those given, each with its weight. */
    @SafeVarargs
    private static void register(Registry<StructureSet> sets, Registry<Structure> structures, String name,
            StructurePlacement placement, Map.Entry<ResourceKey<Structure>, Integer>... weighted) {
        // Missing keys are skipped and an empty set is not registered, whereas the game's
        // bootstrap fails on a missing key.
        List<StructureSet.StructureSelectionEntry> entries = java.util.stream.Stream.of(weighted)
                .flatMap(e -> structures.get(e.getKey().identifier()).stream()
                        .map(holder -> new StructureSet.StructureSelectionEntry(holder, e.getValue()))).toList();
        if (!entries.isEmpty()) sets.registerEntry(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace(name)),
                new StructureSet(entries, placement));
    }
}
