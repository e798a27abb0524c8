package no.garnera.ultimateskyblock.world.gen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import no.garnera.ultimateskyblock.UltimateSkyblock;

import org.jspecify.annotations.Nullable;

/**
 * An islet: one structure template floating where it is placed, registered as the
 * {@code ultimateskyblock:islet} structure type. Its single piece is a pool element, so the
 * template can be read back from a placed start.
 *
 * <p>A start first rolls {@link #chance()} on the chunk's structure random, then finds its top:
 * where the terrain's surface would be for a {@link Placement#SURFACE} islet, and drawn between its
 * {@code min_y} and {@code max_y} otherwise. The template is centred on the chunk's middle column with its
 * {@link #topLayer()} at that top.
 */
public class IsletStructure extends Structure {

    /** Where an islet sits. */
    public enum Placement implements StringRepresentable {
        /** Level with where the surface would be. */
        SURFACE("surface"),
        /** Below ground level, at a height drawn between the islet's bounds. */
        CAVE("cave"),
        /** Free in the air, at a height drawn between the islet's bounds; the nether's. */
        FLOATING("floating");

        /**
         * Reads and writes the lowercase names given to each constant.
         */
        public static final Codec<Placement> CODEC = StringRepresentable.fromEnum(Placement::values);

        private final String name;

        Placement(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** The top drawn for an islet that declares no bounds. */
    private static final int DEFAULT_Y = 64;

    /**
     * With neither min_y nor max_y given, a cave or floating islet always tops at 64. With only
     * one of them given, the top is drawn between that value and 64.
     */
    public static final MapCodec<IsletStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Identifier.CODEC.fieldOf("template").forGetter(s -> s.template),
            Placement.CODEC.fieldOf("placement").forGetter(s -> s.placement),
            // The layer, counted from 1 at the template's bottom, that is the islet's top.
            Codec.INT.optionalFieldOf("top_layer", 1).forGetter(s -> s.topLayer),
            Codec.FLOAT.optionalFieldOf("chance", 1.0F).forGetter(s -> s.chance),
            // The bounds, inclusive, a cave or floating islet's top is drawn between.
            Codec.INT.optionalFieldOf("min_y", DEFAULT_Y).forGetter(s -> s.minY),
            Codec.INT.optionalFieldOf("max_y", DEFAULT_Y).forGetter(s -> s.maxY)
    ).apply(i, IsletStructure::new));

    /**
     * Its codec is what data packs use to read islet definitions.
     */
    public static final StructureType<IsletStructure> TYPE = () -> CODEC;

    private final Identifier template;
    private final Placement placement;
    private final int topLayer;
    private final float chance;
    private final int minY;
    private final int maxY;

    public IsletStructure(StructureSettings settings, Identifier template, Placement placement, int topLayer,
                          float chance, int minY, int maxY) {
        super(settings);
        this.template = template;
        this.placement = placement;
        this.topLayer = topLayer;
        this.chance = chance;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** Registers the structure type; call once at start-up, before data packs load. */
    public static void init() {
        // Registered under the mod's namespace as "islet", the name data packs refer to.
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE,
                Identifier.fromNamespaceAndPath(UltimateSkyblock.MOD_ID, "islet"), TYPE);
    }

    public Placement placement() {
        return placement;
    }

    /** The template layer, counted from 1 at its bottom, that forms the islet's top. */
    public int topLayer() {
        return topLayer;
    }

    /** The chance, 0 to 1, that a chunk the placement picks really starts this islet. */
    public float chance() {
        return chance;
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        WorldgenRandom random = context.random();
        // The chance is the first draw on the chunk's random; IsletSites replays it to foresee
        // starts.
        if (random.nextFloat() >= chance) {
            return Optional.empty();
        }
        StructureTemplateManager templates = context.structureTemplateManager();
        // A missing template simply starts no islet here.
        if (templates.get(template).isEmpty()) {
            return Optional.empty();
        }
        ChunkPos at = context.chunkPos();
        int top = top(context.chunkGenerator(), context.heightAccessor(), context.randomState(), at, random);
        // With top 70 and topLayer 4, the base is at 67, so layers 1 to 4 fill 67 to 70 and layer
        // 4 is the top.
        BlockPos base = new BlockPos(at.getMiddleBlockX(), top - topLayer + 1, at.getMiddleBlockZ());
        // A start that would reach outside the build height is dropped, not clipped.
        if (!fits(context.heightAccessor(), templates, base)) {
            return Optional.empty();
        }
        return Optional.of(new GenerationStub(base, builder -> builder.addPiece(piece(templates, base))));
    }

    /**
     * The top an islet of this kind would have in the chunk, worked out as generation does, off
     * the server thread if need be.
     */
    public int estimatedTop(ChunkGenerator generator, ServerLevel level, RandomState randomState, ChunkPos at) {
        // Seeded as the chunk's structure random is, and past the chance draw, so a drawn height
        // matches the one generation draws.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(level.getSeed(), at.x(), at.z());
        // Discards the chance draw so the height is the second draw, as in findGenerationPoint.
        // The chance itself is not checked, so a chunk that would start no islet still gets a top.
        random.nextFloat();
        return top(generator, level, randomState, at, random);
    }

    /**
     * A start for the islet with its template's bottom layer centred on {@code base}, or
     * {@code null} when the structure is no islet or its template is missing.
     */
    public static @Nullable StructureStart startAt(ServerLevel level, Holder<Structure> structure, BlockPos base) {
        if (!(structure.value() instanceof IsletStructure islet)) {
            return null;
        }
        StructureTemplateManager templates = level.getStructureTemplateManager();
        if (templates.get(islet.template).isEmpty()) {
            return null;
        }
        // The start belongs to the chunk holding base. Unlike findGenerationPoint, no chance roll
        // or height check is made here.
        return new StructureStart(islet, new ChunkPos(base), 0,
                new PiecesContainer(List.of(islet.piece(templates, base))));
    }

    private int top(ChunkGenerator generator, LevelHeightAccessor heights, RandomState randomState, ChunkPos at,
                    WorldgenRandom random) {
        return switch (placement) {
            // SURFACE draws nothing from the random; only CAVE and FLOATING use it.
            case SURFACE -> generator.getFirstOccupiedHeight(at.getMiddleBlockX(), at.getMiddleBlockZ(),
                    Heightmap.Types.WORLD_SURFACE_WG, heights, randomState);
            // Bounds given the wrong way round are read as the same span.
            case CAVE, FLOATING -> random.nextIntBetweenInclusive(Math.min(minY, maxY), Math.max(minY, maxY));
        };
    }

    /** Whether the template, its bottom layer at {@code base}, stays inside the build height. */
    private boolean fits(LevelHeightAccessor heights, StructureTemplateManager templates, BlockPos base) {
        Vec3i size = templates.getOrCreate(template).getSize();
        // Both bounds are inclusive. A 10-high template fits with its base at 310 under a max of
        // 319 (310 + 9 = 319), but not with its base at 311.
        return base.getY() >= heights.getMinY() && base.getY() + size.getY() - 1 <= heights.getMaxY();
    }

    /** The islet's one piece: its template, unrotated, centred on {@code base} at its bottom layer. */
    private PoolElementStructurePiece piece(StructureTemplateManager templates, BlockPos base) {
        Vec3i size = templates.getOrCreate(template).getSize();
        // Integer halving: a width of 7 starts 3 blocks back and leaves 3 on each side. A width of
        // 8 starts 4 back, one more on the low side.
        BlockPos origin = base.offset(-size.getX() / 2, 0, -size.getZ() / 2);
        SinglePoolElement element = StructurePoolElement.single(template.toString())
                .apply(StructureTemplatePool.Projection.RIGID);
        BoundingBox box = element.getBoundingBox(templates, origin, Rotation.NONE);
        // Placed unrotated at the origin's own height, with RIGID projection, so the template's
        // blocks keep their shape as saved.
        return new PoolElementStructurePiece(templates, element, origin, 0, Rotation.NONE, box,
                LiquidSettings.APPLY_WATERLOGGING);
    }
}
