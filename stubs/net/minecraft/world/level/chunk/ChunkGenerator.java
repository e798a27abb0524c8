// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: makes a level's terrain; this one makes none
// (every column is empty), and reports its biomes through its biome source. A new chunk gets its structure starts, its
// terrain, its decoration (the pieces of the structures that start in it, each setting what blocks it has) and its first
// mobs, in that order (ChunkStatusTasks).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Concrete here; in Minecraft this class is abstract and subclasses supply terrain, heights and
 * sea level.
 */
public class ChunkGenerator {
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The height of the generated surface in the column: the bottom of the level, as nothing is generated. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return level.getMinY();
    }

    /** The mobs of the category that may spawn at the position: those of its biome. */
    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(Level level, StructureManager structures,
            MobCategory category, BlockPos pos) {
        return level.getBiome(pos).value().getMobSettings().getMobs(category);
    }

    public int getSeaLevel() {
        // Fixed at 63; Minecraft's generators each report their own sea level.
        return 63;
    }

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }

    /**
     * The nearest start of a structure of the set, with its locate position (its chunk's corner): the candidate chunks
     * of each set placing one (a spread placement's within the radius, in chunks; a ring placement's whatever the
     * radius) are looked at nearest first, working out whether the set starts one of those structures there. Null when
     * there is none.
     */
    public com.mojang.datafixers.util.Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> findNearestMapStructure(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            BlockPos pos, int radius, boolean skipKnownStructures) {
        // skipKnownStructures is never read here; in Minecraft it makes the search pass over
        // starts already found.
        com.mojang.datafixers.util.Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> best = null;
        double bestDist = Double.MAX_VALUE;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        BlockPos from = new BlockPos(pos.getX(), 0, pos.getZ());
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        for (Holder<net.minecraft.world.level.levelgen.structure.StructureSet> set : state.possibleStructureSets()) {
            if (set.value().structures().stream().noneMatch(e -> structures.stream().anyMatch(h -> h.value() == e.structure().value()))) continue;
            net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement = set.value().placement();
            java.util.List<net.minecraft.world.level.ChunkPos> candidates = new java.util.ArrayList<>();
            if (placement instanceof net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement rings) {
                candidates.addAll(state.getRingPositionsFor(rings));
            } else if (placement instanceof net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement spread) {
                int spacing = spread.spacing();
                for (int rx = Math.floorDiv(cx - radius, spacing); rx <= Math.floorDiv(cx + radius, spacing); rx++) {
                    for (int rz = Math.floorDiv(cz - radius, spacing); rz <= Math.floorDiv(cz + radius, spacing); rz++) {
                        net.minecraft.world.level.ChunkPos c = spread.getPotentialStructureChunk(state.getLevelSeed(), rx * spacing, rz * spacing);
                        if (Math.abs(c.x() - cx) <= radius && Math.abs(c.z() - cz) <= radius) candidates.add(c);
                    }
                }
            }
            candidates.sort(java.util.Comparator.comparingDouble(c -> placement.getLocatePos(c).distSqr(from)));
            for (net.minecraft.world.level.ChunkPos c : candidates) {
                BlockPos at = placement.getLocatePos(c);
                if (at.distSqr(from) >= bestDist) break;
                net.minecraft.world.level.levelgen.structure.StructureStart start = startFor(level.registryAccess(), state, set.value(), c,
                        level, level.getStructureTemplateManager());
                java.util.Optional<Holder<net.minecraft.world.level.levelgen.structure.Structure>> holder = start == null ? java.util.Optional.empty()
                        : structures.stream().filter(h -> h.value() == start.getStructure()).findFirst();
                if (holder.isEmpty()) continue;
                bestDist = at.distSqr(from);
                best = com.mojang.datafixers.util.Pair.of(at, holder.get());
                break;
            }
        }
        return best;
    }

    /**
     * The structure state for the level: its structure sets whose structures may start in a biome this generator's
     * source makes, with the level seed (also the rings' seed) and the origin chunk.
     */
    public ChunkGeneratorStructureState createState(net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> structureSets,
            RandomState randomState, long levelSeed) {
        java.util.List<Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> sets = structureSets.listElements()
                .map(h -> (Holder<net.minecraft.world.level.levelgen.structure.StructureSet>) h)
                .filter(h -> h.value().structures().stream().flatMap(e -> e.structure().value().biomes().stream())
                        .anyMatch(biomeSource.possibleBiomes()::contains))
                .toList();
        return new ChunkGeneratorStructureState(randomState, biomeSource, levelSeed, getOrigin(randomState), levelSeed, sets);
    }

    /** The chunk the structure rings are centred on. */
    public net.minecraft.world.level.ChunkPos getOrigin(RandomState randomState) {
        return new net.minecraft.world.level.ChunkPos(0, 0);
    }

    /**
     * The chunk's structure starts: for each set whose placement picks this chunk, its structure (by weight, on the
     * chunk's random) is tried here, and kept if it starts.
     */
    public void createStructures(net.minecraft.core.RegistryAccess access, ChunkGeneratorStructureState state,
            StructureManager structureManager, ChunkAccess chunk,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
            net.minecraft.resources.ResourceKey<Level> dimension) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        for (Holder<net.minecraft.world.level.levelgen.structure.StructureSet> set : state.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(state, pos.x(), pos.z())) continue;
            net.minecraft.world.level.levelgen.structure.StructureStart start = startFor(access, state, set.value(), pos, chunk, templates);
            if (start != null) structureManager.setStartForStructure(start.getStructure(), start, chunk);
        }
    }

    /**
     * The start the set makes in the chunk (its placement picking it), or null: its structures drawn by weight on the
     * chunk's random; an entry that makes no start there (not its biome) leaves the draw and the rest are drawn again.
     */
    private net.minecraft.world.level.levelgen.structure.StructureStart startFor(net.minecraft.core.RegistryAccess access,
            ChunkGeneratorStructureState state, net.minecraft.world.level.levelgen.structure.StructureSet set,
            net.minecraft.world.level.ChunkPos pos, LevelHeightAccessor height,
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates) {
        net.minecraft.world.level.levelgen.WorldgenRandom random =
                new net.minecraft.world.level.levelgen.WorldgenRandom(new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
        random.setLargeFeatureSeed(state.getLevelSeed(), pos.x(), pos.z());
        java.util.List<net.minecraft.world.level.levelgen.structure.StructureSet.StructureSelectionEntry> entries = new java.util.ArrayList<>(set.structures());
        while (!entries.isEmpty()) {
            int total = entries.stream().mapToInt(e -> e.weight()).sum();
            if (total <= 0) break;
            int index = 0;
            if (entries.size() > 1) {
                for (int roll = random.nextInt(total); (roll -= entries.get(index).weight()) >= 0; ) index++;
            }
            net.minecraft.world.level.levelgen.structure.Structure structure = entries.remove(index).structure().value();
            net.minecraft.world.level.levelgen.structure.StructureStart start = structure.generate(
                    new net.minecraft.world.level.levelgen.structure.Structure.GenerationContext(access, this, biomeSource,
                            state.randomState(), templates, state.getLevelSeed(), pos, height, structure.biomes()::contains));
            if (start.isValid()) return start;
        }
        return null;
    }

    /** Fills the chunk's terrain from the noise; this generator's is empty, so no block is set. */
    public java.util.concurrent.CompletableFuture<ChunkAccess> fillFromNoise(net.minecraft.world.level.levelgen.blending.Blender blender,
            RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }

    /**
     * The chunk's decoration: the pieces of the structures started in it are placed (within the chunk), then the
     * features of its biome (the stand-in's biomes have none).
     */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        net.minecraft.world.level.levelgen.WorldgenRandom random =
                new net.minecraft.world.level.levelgen.WorldgenRandom(new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
        // One large-feature seed for the chunk; Minecraft seeds decoration per chunk and reseeds
        // per feature and step.
        random.setLargeFeatureSeed(level.getSeed(), pos.x(), pos.z());
        net.minecraft.world.level.levelgen.structure.BoundingBox box = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxY(), pos.getMaxBlockZ());
        for (Holder<net.minecraft.world.level.levelgen.structure.Structure> structure
                : level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).listElements().toList()) {
            for (net.minecraft.world.level.levelgen.structure.StructureStart start : structureManager.startsForStructure(pos.x(), pos.z(), structure.value())) {
                start.placeInChunk(level, structureManager, this, random, box, pos);
            }
        }
        net.minecraft.world.level.levelgen.placement.FeaturePlacer placer = new net.minecraft.world.level.levelgen.placement.FeaturePlacer();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        // An empty list, so no biome feature is ever placed, unlike Minecraft.
        for (net.minecraft.world.level.levelgen.placement.PlacedFeature feature : java.util.List.<net.minecraft.world.level.levelgen.placement.PlacedFeature>of()) {
            placer.placeWithBiomeCheck(feature, random, origin);
        }
    }

    /** The mobs a new chunk starts with; a plain generator places none. */
    public void spawnOriginalMobs(net.minecraft.server.level.WorldGenRegion region) {
    }
}
