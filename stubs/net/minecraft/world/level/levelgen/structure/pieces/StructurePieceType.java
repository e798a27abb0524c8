// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType: a kind of structure piece.
package net.minecraft.world.level.levelgen.structure.pieces;

public interface StructurePieceType {
    StructurePieceType JIGSAW = new StructurePieceType() {};
}
