// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a kind of structure: its settings
// (biomes) and where in a chunk it would start.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** The biomes a structure may start in. */
    public record StructureSettings(HolderSet<Biome> biomes) {
        /**
         * Only "biomes" is read, whereas Minecraft's settings also hold spawn_overrides, step and
         * terrain_adaptation, which this codec ignores.
         */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.holderSet(Registries.BIOME).fieldOf("biomes").forGetter(StructureSettings::biomes)
        ).apply(i, StructureSettings::new));
    }

    /** What finding a start in a chunk is given; the random is seeded for the chunk. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager structureTemplateManager, WorldgenRandom random, long seed,
            ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    makeRandom(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        private static WorldgenRandom makeRandom(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, chunkPos.x(), chunkPos.z());
            return random;
        }
    }

    /** A found start position and what adds its pieces. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }

    /** A worldgen/structure file: {"type": <id in STRUCTURE_TYPE>, "biomes": ..., ...the type's own fields}. */
    public static final com.mojang.serialization.Codec<Structure> DIRECT_CODEC = net.minecraft.core.registries.BuiltInRegistries
            .STRUCTURE_TYPE.byNameCodec().dispatch("type", Structure::type, StructureType::codec);

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    protected static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public abstract StructureType<?> type();

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The start this structure makes in the context's chunk (if the biome at its position allows it), or the invalid start. */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        BlockPos at = stub.get().position();
        if (!context.validBiome().test(context.biomeSource().getNoiseBiome(net.minecraft.core.QuartPos.fromBlock(at.getX()),
                net.minecraft.core.QuartPos.fromBlock(at.getY()), net.minecraft.core.QuartPos.fromBlock(at.getZ()), context.randomState()))) {
            return StructureStart.INVALID_START;
        }
        StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
        StructureStart start = new StructureStart(this, context.chunkPos(), 0, builder.build());
        return start.isValid() ? start : StructureStart.INVALID_START;
    }
}
