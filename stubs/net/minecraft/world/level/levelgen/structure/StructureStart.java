// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: a placed structure: its pieces and
// chunk, saved with its chunk (its structure's id, chunk, references and pieces) and read back.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private int references;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = pieces.pieces();
    }

    /** The start's tag as its chunk keeps it; an invalid start is only marked so. */
    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunk) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", "INVALID");
            return tag;
        }
        tag.putString("id", context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure).toString());
        tag.putInt("ChunkX", chunk.x());
        tag.putInt("ChunkZ", chunk.z());
        tag.putInt("references", references);
        tag.put("Children", new PiecesContainer(pieces).save(context));
        return tag;
    }

    /** The start read back from its tag, or null when its structure is no longer registered. */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getStringOr("id", "");
        if (id.equals("INVALID")) return INVALID_START;
        Structure structure = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.tryParse(id));
        if (structure == null) {
            System.err.println("[stand-in] unknown structure " + id + " in a saved chunk");
            return null;
        }
        return new StructureStart(structure, new ChunkPos(tag.getIntOr("ChunkX", 0), tag.getIntOr("ChunkZ", 0)),
                tag.getIntOr("references", 0), PiecesContainer.load(tag.getListOrEmpty("Children"), context));
    }

    /** Places every piece that meets the box into the level. */
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox box, ChunkPos chunk) {
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                // Each piece gets its own box's center as pivot, whereas Minecraft passes every
                // piece one pivot (the start box's center lowered to its minimum Y) and then calls
                // the structure's afterPlace.
                piece.postProcess(level, structures, generator, random, box, chunk, piece.getBoundingBox().getCenter());
            }
        }
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box around every piece. */
    public BoundingBox getBoundingBox() {
        // With no pieces a flat box over the chunk is returned, whereas Minecraft throws an
        // IllegalStateException.
        if (pieces.isEmpty()) return new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(), chunkPos.getMaxBlockX(), 0, chunkPos.getMaxBlockZ());
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (StructurePiece p : pieces) {
            BoundingBox b = p.getBoundingBox();
            x0 = Math.min(x0, b.minX()); y0 = Math.min(y0, b.minY()); z0 = Math.min(z0, b.minZ());
            x1 = Math.max(x1, b.maxX()); y1 = Math.max(y1, b.maxY()); z1 = Math.max(z1, b.maxZ());
        }
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }

    public int getReferences() {
        return references;
    }

    public void addReference() {
        references++;
    }
}
