// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType: a structure class, by its codec.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

@FunctionalInterface
public interface StructureType<S extends Structure> {
    /**
     * Only two types here, whereas Minecraft defines one per structure kind.
     */
    StructureType<StrongholdStructure> STRONGHOLD = () -> StrongholdStructure.CODEC;
    StructureType<NetherFortressStructure> FORTRESS = () -> NetherFortressStructure.CODEC;

    MapCodec<S> codec();
}
