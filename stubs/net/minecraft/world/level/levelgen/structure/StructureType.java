// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType: identifies a structure class.
package net.minecraft.world.level.levelgen.structure;

public interface StructureType<S extends Structure> {
    StructureType<net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure> STRONGHOLD = new StructureType<>() {};
}
