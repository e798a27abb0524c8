// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure: the stronghold,
// made here of two pieces: the stairs down from its start and, deeper, its portal room (which sets its frames).
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public class StrongholdStructure extends Structure {
    public static final MapCodec<StrongholdStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(settingsCodec(i))
            .apply(i, StrongholdStructure::new));

    public StrongholdStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return StructureType.STRONGHOLD;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        BlockPos at = new BlockPos(context.chunkPos().getMinBlockX() + 2, 30, context.chunkPos().getMinBlockZ() + 2);
        return Optional.of(new GenerationStub(at, builder -> generatePieces(builder, context)));
    }

    /** The stronghold's pieces: the stairs down at the chunk's corner, the portal room below them. */
    private static void generatePieces(StructurePiecesBuilder builder, GenerationContext context) {
        int x = context.chunkPos().getMinBlockX() + 2;
        int z = context.chunkPos().getMinBlockZ() + 2;
        // Always these two pieces; Minecraft's lays out a random maze, retrying until one holds a
        // portal room.
        builder.addPiece(new StrongholdPieces.StairsDown(new BoundingBox(x, 40, z, x + 4, 50, z + 4)));
        builder.addPiece(new StrongholdPieces.PortalRoom(new BoundingBox(x, 30, z, x + 10, 37, z + 15)));
    }
}
