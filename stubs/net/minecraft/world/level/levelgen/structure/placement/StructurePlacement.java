// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: which chunks may hold a structure start.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /**
     * Makes no range checks and no check that spacing exceeds separation, both of which Minecraft
     * makes; spread_type, frequency, exclusion_zone and locate_offset are not read.
     */
    private static final MapCodec<RandomSpreadStructurePlacement> RANDOM_SPREAD = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.INT.fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            Codec.INT.fieldOf("salt").forGetter(RandomSpreadStructurePlacement::salt))
            .apply(i, RandomSpreadStructurePlacement::new));
    private static final MapCodec<ConcentricRingsStructurePlacement> CONCENTRIC_RINGS = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("distance").forGetter(ConcentricRingsStructurePlacement::distance),
            Codec.INT.fieldOf("spread").forGetter(ConcentricRingsStructurePlacement::spread),
            Codec.INT.fieldOf("count").forGetter(ConcentricRingsStructurePlacement::count))
            .apply(i, ConcentricRingsStructurePlacement::new));
    private static final Map<Identifier, MapCodec<? extends StructurePlacement>> TYPES = Map.of(
            Identifier.withDefaultNamespace("random_spread"), RANDOM_SPREAD,
            Identifier.withDefaultNamespace("concentric_rings"), CONCENTRIC_RINGS);

    /** {"type": "minecraft:random_spread" (spacing, separation, salt) or "minecraft:concentric_rings" (distance, spread, count)}. */
    public static final Codec<StructurePlacement> CODEC = Identifier.CODEC.<MapCodec<? extends StructurePlacement>>comapFlatMap(
            id -> TYPES.containsKey(id) ? DataResult.success(TYPES.get(id)) : DataResult.error(() -> "Unknown placement type " + id),
            codec -> codec == RANDOM_SPREAD ? Identifier.withDefaultNamespace("random_spread") : Identifier.withDefaultNamespace("concentric_rings"))
            .dispatch("type", p -> p instanceof RandomSpreadStructurePlacement ? RANDOM_SPREAD : CONCENTRIC_RINGS, codec -> codec);

    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    /**
     * No locate offset is added, unlike Minecraft, which offsets this corner by the placement's
     * locate_offset.
     */
    public BlockPos getLocatePos(ChunkPos chunk) {
        return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ());
    }
}
