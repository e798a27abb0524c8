// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructureSets: the vanilla structure sets of
// the structures the stand-in registers, with the game's spread (the game reads them from its data pack).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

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
        register(sets, structures, "ocean_monuments", BuiltinStructures.OCEAN_MONUMENT, new RandomSpreadStructurePlacement(32, 5, 10387313));
        register(sets, structures, "pillager_outposts", BuiltinStructures.PILLAGER_OUTPOST, new RandomSpreadStructurePlacement(32, 8, 165745296));
        register(sets, structures, "nether_complexes", BuiltinStructures.FORTRESS, new RandomSpreadStructurePlacement(27, 4, 30084232));
    }

    private static void register(Registry<StructureSet> sets, Registry<Structure> structures, String name,
            ResourceKey<Structure> structure, StructurePlacement placement) {
        structures.get(structure.identifier()).ifPresent(holder -> sets.registerEntry(
                ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace(name)),
                new StructureSet(List.of(new StructureSet.StructureSelectionEntry(holder, 1)), placement)));
    }
}
