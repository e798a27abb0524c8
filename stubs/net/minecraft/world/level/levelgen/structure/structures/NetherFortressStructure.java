// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure: the nether
// fortress, made here of one plain piece (its bridges' bounds, 64 by 32 by 64 from its chunk's corner, its floor drawn
// between 48 and 70 as the game moves it), and the monsters that spawn inside its bounds in place of the biome's.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public class NetherFortressStructure extends Structure {
    public static final MapCodec<NetherFortressStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(settingsCodec(i))
            .apply(i, NetherFortressStructure::new));

    /** The monsters of a fortress: blazes, wither skeletons, skeletons and magma cubes. */
    public static final WeightedList<MobSpawnSettings.SpawnerData> FORTRESS_ENEMIES = WeightedList.<MobSpawnSettings.SpawnerData>builder()
            .add(new MobSpawnSettings.SpawnerData(EntityTypes.BLAZE, 2, 3), 10)
            .add(new MobSpawnSettings.SpawnerData(EntityTypes.WITHER_SKELETON, 5, 5), 8)
            .add(new MobSpawnSettings.SpawnerData(EntityTypes.SKELETON, 5, 5), 2)
            .add(new MobSpawnSettings.SpawnerData(EntityTypes.MAGMA_CUBE, 4, 4), 3)
            .build();

    public NetherFortressStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return StructureType.FORTRESS;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMinBlockX();
        int z = context.chunkPos().getMinBlockZ();
        int y = context.random().nextIntBetweenInclusive(48, 70);
        BlockPos at = new BlockPos(x, y, z);
        return Optional.of(new GenerationStub(at, builder -> builder.addPiece(
                new Piece(new BoundingBox(x, y, z, x + 63, y + 31, z + 63)))));
    }

    /** The fortress's one piece: its bounds. */
    public static class Piece extends StructurePiece {
        public Piece(BoundingBox box) {
            super(StructurePieceType.NETHER_FORTRESS, box);
        }

        public Piece(net.minecraft.nbt.CompoundTag tag) {
            super(StructurePieceType.NETHER_FORTRESS, tag);
        }
    }
}
