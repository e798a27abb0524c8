// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor: changes or drops
// each block of a template as it is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public interface StructureProcessor {
    /** The block to place instead of {@code current} (whose position is already in the world), or null to skip it. */
    default StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos, BlockPos pivot,
            StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings) {
        return current;
    }

    MapCodec<? extends StructureProcessor> codec();
}
