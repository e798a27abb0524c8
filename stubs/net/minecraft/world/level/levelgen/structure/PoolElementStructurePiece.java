// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a jigsaw piece placed
// from a pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplateManager templates;
    private final StructurePoolElement element;
    private final BlockPos position;
    private final int groundLevelDelta;
    private final Rotation rotation;
    private final LiquidSettings liquidSettings;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
            int groundLevelDelta, Rotation rotation, BoundingBox box, LiquidSettings liquidSettings) {
        super(StructurePieceType.JIGSAW, box);
        this.templates = templates;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.liquidSettings = liquidSettings;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public int getGroundLevelDelta() {
        return groundLevelDelta;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        element.place(templates, level, position, rotation, box, random, liquidSettings);
    }
}
