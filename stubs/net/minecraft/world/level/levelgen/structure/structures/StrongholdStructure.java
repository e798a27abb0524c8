// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure: the stronghold.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class StrongholdStructure extends Structure {
    @Override
    public StructureType<?> type() {
        return StructureType.STRONGHOLD;
    }
}
