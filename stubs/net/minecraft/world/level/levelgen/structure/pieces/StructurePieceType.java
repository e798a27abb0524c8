// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType: a kind of structure
// piece, registered under its id (the stand-in's pieces' ids are their constants' names), which reads a saved piece back
// from its tag.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.SinglePieceStructure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces;

@FunctionalInterface
public interface StructurePieceType {
    StructurePieceType JIGSAW = setPieceId(PoolElementStructurePiece::new, "jigsaw");
    StructurePieceType STRONGHOLD_STAIRS_DOWN = setPieceId((context, tag) -> new StrongholdPieces.StairsDown(tag), "stronghold_stairs_down");
    StructurePieceType STRONGHOLD_PORTAL_ROOM = setPieceId((context, tag) -> new StrongholdPieces.PortalRoom(tag), "stronghold_portal_room");
    StructurePieceType NETHER_FORTRESS = setPieceId((context, tag) -> new NetherFortressStructure.Piece(tag), "nether_fortress");
    StructurePieceType SINGLE_PIECE = setPieceId((context, tag) -> new SinglePieceStructure.Piece(tag), "single_piece");

    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);

    /** Touches the types, so they are registered before a saved piece is looked up. */
    static void bootstrap() {
    }

    private static StructurePieceType setPieceId(StructurePieceType type, String id) {
        return Registry.register(BuiltInRegistries.STRUCTURE_PIECE, id, type);
    }
}
