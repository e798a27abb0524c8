// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet: structures placed by one placement rule.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** A worldgen/structure_set file: {"structures": [{"structure": <id>, "weight": n}], "placement": {...}}. */
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement))
            .apply(i, StructureSet::new));

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        /**
         * Weight defaults to 1 and takes any int, and "structure" takes only an id, whereas
         * Minecraft requires a positive "weight" and also accepts an inline structure.
         */
        static final Codec<StructureSelectionEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                RegistryFixedCodec.create(Registries.STRUCTURE).fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(StructureSelectionEntry::weight))
                .apply(i, StructureSelectionEntry::new));
    }
}
