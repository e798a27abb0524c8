// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder: collects pieces.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void addPiece(StructurePiece piece) {
        pieces.add(piece);
    }

    public void clear() {
        pieces.clear();
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    public PiecesContainer build() {
        return new PiecesContainer(pieces);
    }

    public List<StructurePiece> pieces() {
        return List.copyOf(pieces);
    }
}
