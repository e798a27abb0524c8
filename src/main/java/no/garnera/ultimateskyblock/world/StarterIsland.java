package no.garnera.ultimateskyblock.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.level.storage.loot.LootTable;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.ambition.HomeBiome;
import no.garnera.ultimateskyblock.ambition.RuleChanges;
import no.garnera.ultimateskyblock.ambition.StarterSetup;
import no.garnera.ultimateskyblock.callback.FirstIslet;
import no.garnera.ultimateskyblock.core.WorldAge;
import no.garnera.ultimateskyblock.run.Runs;

import org.jspecify.annotations.Nullable;

/**
 * Raises the starter island at the nearest suitable site to the world's origin and aims the spawn at it.
 *
 * The isle is placed block by block, never grown as a structure. The search prefers ground in a starter biome,
 * clear of the kept-clear structure sets and of strongholds, and builds a small island with a tree and a chest.
 */
public final class StarterIsland {
    /** The starter chest's loot table */
    public static final ResourceKey<LootTable> STARTER_CHEST = ResourceKey.create(Registries.LOOT_TABLE, id("chests/starter_island"));
    /** The biomes a strict site may stand in */
    public static final TagKey<Biome> STARTER_BIOMES = TagKey.create(Registries.BIOME, id("starter_biomes"));

    /** How many chunks out from the origin the search spirals before giving up on a clean site */
    private static final int SEARCH_CHUNKS = 48;
    /** The distance in blocks from a stronghold's ring position that a strict site keeps */
    private static final int MIN_STRONGHOLD_DISTANCE = 400;
    /**
     * A strict site stays seven chunks clear of any of these sets; a set missing from the registry
     * is skipped.
     */
    private static final List<ResourceKey<StructureSet>> KEEP_CLEAR = List.of(
            ResourceKey.create(Registries.STRUCTURE_SET, id("surface_islets")),
            ResourceKey.create(Registries.STRUCTURE_SET, id("cave_islets")),
            ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace("pillager_outposts"))
    );
    private static final ResourceKey<StructureSet> STRONGHOLDS =
            ResourceKey.create(Registries.STRUCTURE_SET, id("skyblock_strongholds"));

    public static final int TREE_LOGS = 5;

    private StarterIsland() {
    }

    /**
     * Raises the island and moves the spawn onto it; when level data is given the spawn is written there,
     * otherwise to the level itself.
     */
    public static BlockPos create(ServerLevel level, @Nullable WritableLevelData levelData) {
        MinecraftServer server = level.getServer();
        // Pending rule changes are taken before the search, since the chosen home biome feeds the
        // site test.
        RuleChanges.takeNext(server);
        BlockPos top = findSite(level);
        build(level, top);

        // Facing yaw 180 looks north, toward the tree and chest sides of the foothold.
        LevelData.RespawnData spawn = LevelData.RespawnData.of(Level.OVERWORLD, spawnFor(top), 180.0F, 0.0F);
        if (levelData != null) levelData.setSpawn(spawn);
        else level.setRespawnData(spawn);

        // Respawn exactly at the island, never scattered off it into the void
        server.getGameRules().set(GameRules.RESPAWN_RADIUS, 0, server);
        // Half the players sleeping is enough to skip the night
        server.getGameRules().set(GameRules.PLAYERS_SLEEPING_PERCENTAGE, 50, server);

        // The placement is recorded before the run starts and the first islet is placed, so both
        // see the island already set.
        SkyblockState.get(server).markIslandPlaced(top, WorldAge.currentVersion());
        Runs.begin(server);
        FirstIslet.place(level, top);

        UltimateSkyblock.LOGGER.info("Placed the starter island at {}", top);
        return top;
    }

    /** Where the player spawns: on the grass at the corner opposite the tree */
    public static BlockPos spawnFor(BlockPos top) {
        // Spawn, chest and trunk sit on three corners of the three-by-three foothold, one block
        // above the grass at top.
        return top.offset(1, 1, 1);
    }

    /** Where the chest stands, on the grass */
    public static BlockPos chestFor(BlockPos top) {
        return top.offset(1, 1, -1);
    }

    /** The trunk's base */
    public static BlockPos trunkFor(BlockPos top) {
        return top.offset(-1, 1, -1);
    }

    /** The site searched outward from the origin, strict first, then relaxed, then the origin itself */
    static BlockPos findSite(ServerLevel level) {
        ServerChunkCache cache = level.getChunkSource();
        ChunkGenerator generator = cache.getGenerator();
        RandomState randomState = cache.randomState();
        BiomeResolver biomes = generator.getBiomeSource().createUncachedResolver(randomState);
        ChunkGeneratorStructureState structures = cache.getGeneratorState();
        Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);

        List<Holder<StructureSet>> keepClear = new ArrayList<>();
        for (ResourceKey<StructureSet> key : KEEP_CLEAR) sets.get(key).ifPresent(keepClear::add);
        // Only a ring placement yields positions; any other placement, or a missing set, leaves
        // the stronghold list empty.
        List<ChunkPos> strongholds = sets.get(STRONGHOLDS)
                .filter(holder -> holder.value().placement() instanceof ConcentricRingsStructurePlacement)
                .map(holder -> structures.getRingPositionsFor((ConcentricRingsStructurePlacement) holder.value().placement()))
                .orElse(List.of());

        // A null ring list is treated as no strongholds, so the distance test never fails on null.
        Site site = new Site(level, generator, randomState, biomes, structures,
                keepClear, strongholds == null ? List.of() : strongholds,
                RuleChanges.homeBiome(level.getServer()));

        // Strict: the biome and its neighbours, the kept-clear structures and the strongholds all pass. If
        // nothing strict fits within the radius, only the height and rain tests hold; failing both, the
        // island falls back to the world's origin.
        for (boolean strict : new boolean[]{true, false}) {
            // The spiral visits 97 by 97 chunks, nearest rings first, so the first passing chunk
            // is also among the closest.
            for (ChunkPos chunk : spiral(SEARCH_CHUNKS)) {
                Optional<BlockPos> found = site.test(chunk, strict);
                if (found.isPresent()) return found.get();
            }
        }
        // Fallback at block 8,8 of the origin chunk; the top is clamped to sea level or higher,
        // e.g. a surface of 40 with sea level 63 gives top Y 63.
        int height = generator.getBaseHeight(8, 8, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
        return new BlockPos(8, Math.max(height, level.getSeaLevel() + 1) - 1, 8);
    }

    /** The tests a site is held to */
    private record Site(ServerLevel level, ChunkGenerator generator, RandomState randomState, BiomeResolver biomes,
                        ChunkGeneratorStructureState structures, List<Holder<StructureSet>> keepClear,
                        List<ChunkPos> strongholds, String chosen) {
        private boolean ok(Holder<Biome> biome) {
            return HomeBiome.allows(biome.is(STARTER_BIOMES), chosen,
                    biome.unwrapKey().map(key -> key.identifier().toString()).orElse(""));
        }

        Optional<BlockPos> test(ChunkPos chunk, boolean strict) {
            int x = chunk.getMiddleBlockX();
            int z = chunk.getMiddleBlockZ();
            // A cheap biome check at Y 72 rejects most chunks before the costlier height queries.
            if (strict && !ok(biome(x, 72, z))) return Optional.empty();

            int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
            int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            // Surface equal to the ocean floor: dry land, not open water, within a fixed height band
            if (surface != floor || surface < 64 || surface > 120) return Optional.empty();
            BlockPos top = new BlockPos(x, surface - 1, z);
            Holder<Biome> biome = biome(x, top.getY(), z);
            // Only ground where precipitation falls as rain
            if (strict && !ok(biome)) return Optional.empty();
            // The rain test applies in both strict and relaxed passes, so snowy or dry ground is
            // never chosen.
            if (biome.value().getPrecipitationAt(top.above(), level.getSeaLevel()) != Biome.Precipitation.RAIN) return Optional.empty();

            if (strict) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    // The four chunks beside it must also pass, sampled at their middles one chunk
                    // away.
                    if (!ok(biome(x + d.getStepX() * 16, top.getY(), z + d.getStepZ() * 16))) return Optional.empty();
                }
                for (Holder<StructureSet> set : keepClear) {
                    if (structures.hasStructureChunkInRange(set, chunk.x(), chunk.z(), 7)) return Optional.empty();
                }
                for (ChunkPos stronghold : strongholds) {
                    // Straight-line block distance from each ring chunk's middle; anything under
                    // 400 fails.
                    if (Math.hypot(stronghold.getMiddleBlockX() - x, stronghold.getMiddleBlockZ() - z) < MIN_STRONGHOLD_DISTANCE) {
                        return Optional.empty();
                    }
                }
            }
            return Optional.of(top);
        }

        private Holder<Biome> biome(int x, int y, int z) {
            return biomes.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
        }
    }

    /**
     * Yields ring r as its top and bottom rows then the side columns without corners, so each
     * chunk appears once: 1, then 8r more per ring.
     */
    private static List<ChunkPos> spiral(int radius) {
        List<ChunkPos> out = new ArrayList<>();
        out.add(new ChunkPos(0, 0));
        for (int r = 1; r <= radius; r++) {
            for (int i = -r; i <= r; i++) {
                out.add(new ChunkPos(i, -r));
                out.add(new ChunkPos(i, r));
            }
            for (int i = -r + 1; i <= r - 1; i++) {
                out.add(new ChunkPos(-r, i));
                out.add(new ChunkPos(r, i));
            }
        }
        return out;
    }

    /** Raises the foothold, the tree and the chest */
    static void build(ServerLevel level, BlockPos top) {
        // The foothold: three by three, dirt under grass, with one bedrock block beneath a corner
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                set(level, top.offset(dx, -1, dz), Blocks.DIRT.defaultBlockState());
                set(level, top.offset(dx, 0, dz), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        set(level, top.offset(1, -2, 1), Blocks.BEDROCK.defaultBlockState());

        // The tree, on the corner opposite the spawn
        BlockPos trunk = trunkFor(top);
        set(level, trunk.below(), Blocks.DIRT.defaultBlockState());
        // Five logs from the trunk base upward; the leaf layers are placed relative to this
        // height.
        for (int dy = 0; dy < TREE_LOGS; dy++) set(level, trunk.above(dy), Blocks.OAK_LOG.defaultBlockState());

        List<BlockPos> leaves = new ArrayList<>();
        // Two five-by-five layers at log heights three and four, minus one corner, then a
        // three-by-three cap above and a plus-shaped top.
        for (int dy = TREE_LOGS - 2; dy <= TREE_LOGS - 1; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 2 && dz == 2) continue;
                    leaf(level, trunk.offset(dx, dy, dz), leaves);
                }
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) leaf(level, trunk.offset(dx, TREE_LOGS, dz), leaves);
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) leaf(level, trunk.above(TREE_LOGS + 1).relative(dir), leaves);
        leaf(level, trunk.above(TREE_LOGS + 1), leaves);
        // Leaves placed by setBlock start at the default distance; settling lowers them so they do
        // not decay.
        settle(level, leaves);

        BlockPos chest = chestFor(top);
        set(level, chest, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH));
        if (level.getBlockEntity(chest) instanceof ChestBlockEntity be) {
            // Seeded with the world seed, so the chest rolls the same loot for the same world.
            be.setLootTable(STARTER_CHEST, level.getSeed());
            // The setup is applied as the chest is placed, before anyone opens it
            StarterSetup.apply(level, top, be);
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    private static void leaf(ServerLevel level, BlockPos pos, List<BlockPos> leaves) {
        // Only air takes a leaf, so logs and foothold blocks are never overwritten and only placed
        // leaves get settled.
        if (level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
            leaves.add(pos);
        }
    }

    /** Recomputes each placed leaf's distance from the logs until nothing changes, so the canopy does not decay */
    private static void settle(ServerLevel level, List<BlockPos> leaves) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (BlockPos pos : leaves) {
                BlockState state = level.getBlockState(pos);
                // Seven is the leaf's upper bound; a neighbor with no distance counts as seven, so
                // it adds nothing.
                int distance = 7;
                for (Direction dir : Direction.values()) {
                    BlockState neighbor = level.getBlockState(pos.relative(dir));
                    distance = Math.min(distance, LeavesBlock.getOptionalDistanceAt(neighbor).orElse(7) + 1);
                }
                // Only lowers distances, so the loop settles in a bounded number of passes.
                if (state.is(Blocks.OAK_LEAVES) && distance < state.getValue(LeavesBlock.DISTANCE)) {
                    level.setBlock(pos, state.setValue(LeavesBlock.DISTANCE, distance), Block.UPDATE_ALL);
                    changed = true;
                }
            }
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("ultimateskyblock", path);
    }
}
