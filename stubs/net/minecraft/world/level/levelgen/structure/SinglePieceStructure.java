// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.SinglePieceStructure: a structure of one piece of
// its size, at its chunk's corner, standing on the generated surface (at sea level over the void). The stand-in's
// vanilla swamp hut, ocean monument and pillager outpost are made so: the piece holds its box and builds no blocks.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public class SinglePieceStructure extends Structure {
    /**
     * The game's single-piece structure is abstract with no codec; this one reads width, height
     * and depth from a structure file.
     */
    public static final MapCodec<SinglePieceStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(settingsCodec(i),
            Codec.INT.fieldOf("width").forGetter(s -> s.width),
            Codec.INT.fieldOf("height").forGetter(s -> s.height),
            Codec.INT.fieldOf("depth").forGetter(s -> s.depth)).apply(i, SinglePieceStructure::new));
    public static final StructureType<SinglePieceStructure> TYPE = () -> CODEC;

    private final int width;
    private final int height;
    private final int depth;

    public SinglePieceStructure(StructureSettings settings, int width, int height, int depth) {
        super(settings);
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int y = Math.max(context.chunkGenerator().getSeaLevel(), context.chunkGenerator().getFirstFreeHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()));
        BlockPos at = new BlockPos(x, y, z);
        return Optional.of(new GenerationStub(at, builder -> builder.addPiece(
                new Piece(new BoundingBox(x, y, z, x + width - 1, y + height - 1, z + depth - 1)))));
    }

    /** The structure's one piece. */
    public static class Piece extends StructurePiece {
        public Piece(BoundingBox box) {
            super(StructurePieceType.SINGLE_PIECE, box);
        }

        public Piece(net.minecraft.nbt.CompoundTag tag) {
            super(StructurePieceType.SINGLE_PIECE, tag);
        }
    }
}
