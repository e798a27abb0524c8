// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer: the pieces of a start.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> pieces) {
    public PiecesContainer {
        pieces = List.copyOf(pieces);
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /** The pieces' tags, each with its type's id. */
    public ListTag save(StructurePieceSerializationContext context) {
        ListTag list = new ListTag();
        for (StructurePiece piece : pieces) list.add(piece.createTag(context));
        return list;
    }

    /** The pieces read back from their tags by their types; a piece of an unknown type is left out. */
    public static PiecesContainer load(ListTag list, StructurePieceSerializationContext context) {
        StructurePieceType.bootstrap();
        List<StructurePiece> pieces = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            StructurePieceType type = BuiltInRegistries.STRUCTURE_PIECE.getValue(Identifier.tryParse(tag.getStringOr("id", "")));
            if (type == null) System.err.println("[stand-in] unknown structure piece " + tag.getStringOr("id", ""));
            else pieces.add(type.load(context, tag));
        }
        return new PiecesContainer(pieces);
    }
}
