// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure: the stronghold,
// made here of its portal room only.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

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
        return Optional.of(new GenerationStub(at, builder -> builder.addPiece(new StrongholdPieces.PortalRoom(
                new BoundingBox(at.getX(), at.getY(), at.getZ(), at.getX() + 10, at.getY() + 7, at.getZ() + 15)))));
    }
}
