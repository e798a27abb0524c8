// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces: stronghold pieces.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class StrongholdPieces {
    private StrongholdPieces() {}

    /** The stairs a stronghold starts from. */
    public static class StairsDown extends StructurePiece {
        public static final StructurePieceType TYPE = new StructurePieceType() {};

        public StairsDown(BoundingBox box) {
            super(TYPE, box);
        }
    }

    /** The room holding the end portal. */
    public static class PortalRoom extends StructurePiece {
        public static final StructurePieceType TYPE = new StructurePieceType() {};

        public PortalRoom(BoundingBox box) {
            super(TYPE, box);
        }
    }
}
