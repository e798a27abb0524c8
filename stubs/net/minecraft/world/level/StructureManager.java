// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: finds the structure starts kept by a level's chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Looks structure starts up in chunks, either in one chunk directly or by searching every loaded
 * chunk for a box or piece that holds a position.
 */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    public StructureStart getStartForStructure(Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }

    /** The valid starts of the structure kept by chunks in the section (chunk) column. */
    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Structure structure) {
        StructureStart start = level.getChunk(chunkX, chunkZ).getStartForStructure(structure);
        return start != null && start.isValid() ? List.of(start) : List.of();
    }

    private List<StructureStart> allStarts() {
        List<StructureStart> out = new ArrayList<>();
        // Only loaded chunks are searched, rather than the per-chunk structure references
        // Minecraft follows.
        for (LevelChunk chunk : level.loadedChunks()) {
            for (StructureStart s : chunk.getAllStarts().values()) {
                if (s.isValid()) out.add(s);
            }
        }
        return out;
    }

    private Holder<Structure> holder(Structure structure) {
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        return registry.getResourceKey(structure).isPresent() ? registry.wrapAsHolder(structure) : Holder.direct(structure);
    }

    /** The start of the structure whose box holds the position. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart s : allStarts()) {
            if (s.getStructure() == structure && s.getBoundingBox().isInside(pos)) return s;
        }
        return StructureStart.INVALID_START;
    }

    /** The first start whose structure passes the test and that has a piece holding the position. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) {
        for (StructureStart s : allStarts()) {
            if (!test.test(holder(s.getStructure()))) continue;
            for (StructurePiece piece : s.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return s;
            }
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        return getStructureWithPieceAt(pos, h -> h.value() == structure);
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, h -> h.is(tag));
    }

    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, StructurePlacement placement,
            boolean skipKnownStructures) {
        // The placement and skipKnownStructures are ignored and the chunk is always fetched, so
        // CHUNK_LOAD_NEEDED, which Minecraft can give, never comes.
        StructureStart start = level.getChunk(chunk.x(), chunk.z()).getStartForStructure(structure);
        return start != null && start.isValid() ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }
}
