package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.WorldAge;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

/**
 * The team's first islet: a woodland islet placed at a seeded bearing and
 * distance from home, and indexed as the first islet.
 */
public final class FirstIslet {

    /** Bearings from home the site is drawn from. */
    private static final int BEARINGS = 16;

    /** Blocks above home tried before a bearing is given up on. */
    private static final int RISE = 2;

    /** Air blocks required around the site. */
    private static final int CLEARANCE = 3;

    /** Salt separating the first-islet draws from other worldgen PRNGs. */
    private static final long DRAW_SALT = 0x1f15e7a6c0de0001L;

    /** Test seam: veto every site, as if the ground were always rock. */
    private static volatile boolean BLOCKED_FOR_TESTS = false;

    private FirstIslet() {
    }

    /**
     * The bearing ring, fixed and order-carrying: entry 0 points north (-z) and
     * steps clockwise. Unit vectors, so distance is applied in blocks.
     */
    public static List<double[]> bearings() {
        var out = new ArrayList<double[]>(BEARINGS);
        for (int i = 0; i < BEARINGS; i++) {
            // One step is 2π/16, 22.5 degrees; entry 4 is (1, 0), east (+x), entry 8 is (0, 1),
            // south.
            double a = Math.PI * 2 * i / BEARINGS;
            out.add(new double[] {Math.sin(a), -Math.cos(a)});
        }
        return out;
    }

    /** The site for a bearing and distance from home, holding home's height. */
    public static BlockPos site(BlockPos home, int bearing, int distance) {
        // floorMod lets negative or oversized bearings wrap, so -1 is entry 15.
        double[] v = bearings().get(Math.floorMod(bearing, BEARINGS));
        return new BlockPos(
                home.getX() + (int) Math.round(v[0] * distance),
                home.getY(),
                home.getZ() + (int) Math.round(v[1] * distance));
    }

    /** The distance draw: picked from {@code [min, max]} by a uniform draw. */
    public static int distance(int[] range, double draw) {
        int low = Math.min(range[0], range[1]);
        int high = Math.max(range[0], range[1]);
        // Inclusive on both ends: range [40, 60] with draw 0.5 gives 40 + floor(0.5 × 21) = 50. A
        // draw of 1.0 would give high + 1, but nextDouble stays below 1.
        return low + (int) Math.floor(draw * (high - low + 1));
    }

    /** One seed's draws: the distance fraction and the first bearing to try. */
    public record Draws(double distance, int first) {
    }

    /** The draws for a seed — fixed per world, so the outcome replays identically. */
    public static Draws draws(long worldSeed) {
        // Seeded from the world seed only, so the same seed picks the same distance and first
        // bearing every time.
        var rng = RandomSource.create(worldSeed ^ DRAW_SALT);
        double distance = rng.nextDouble();
        int first = rng.nextInt(BEARINGS);
        return new Draws(distance, first);
    }

    /** The bearings to try, in order: the seeded one first, then the ring on. */
    public static int[] bearingOrder(int first) {
        var out = new int[BEARINGS];
        for (int k = 0; k < BEARINGS; k++) {
            out[k] = Math.floorMod(first + k, BEARINGS);
        }
        return out;
    }

    /** Test seam: block every site. */
    public static void blockAllForTests(boolean blocked) {
        BLOCKED_FOR_TESTS = blocked;
    }

    private static boolean enabled(MinecraftServer server) {
        var cfg = SkyblockConfig.get();
        // Worlds born before 4.1.0 never get a first islet.
        return cfg.firstIsletEnabled && cfg.isletScenesEnabled && Features.flag("islet_scenes")
                && !WorldAge.bornBefore(server, "4.1.0");
    }

    /**
     * Place the team's first islet near {@code home} and index it as such,
     * returning its islet id when one was placed. Errors are logged and place
     * nothing.
     */
    public static Optional<String> place(ServerLevel level, BlockPos home) {
        var server = level.getServer();
        if (!enabled(server)) {
            return Optional.empty();
        }
        Optional<String> placed = Optional.empty();
        try {
            placed = scan(level, home);
        } catch (RuntimeException e) {
            UltimateSkyblock.LOGGER.error("The first islet could not be placed", e);
        }
        Telemetry.note(server, "islets_first", placed.isPresent() ? "placed" : "none", null);
        return placed;
    }

    private static Optional<String> scan(ServerLevel level, BlockPos home) {
        var structure = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(Identifier.fromNamespaceAndPath("ultimateskyblock", "islet/woodland"))
                .map(h -> (Holder<Structure>) h)
                .orElse(null);
        if (structure == null || !(structure.value() instanceof IsletStructure template)) {
            UltimateSkyblock.LOGGER.warn("The first islet has no woodland structure to place");
            return Optional.empty();
        }
        var draws = draws(level.getSeed());
        int distance = distance(SkyblockConfig.get().firstIsletDistance, draws.distance());
        for (int bearing : bearingOrder(draws.first())) {
            // Each bearing is tried at home's height and up to RISE blocks higher before moving to
            // the next bearing.
            for (int rise = 0; rise <= RISE; rise++) {
                var site = site(home, bearing, distance);
                int top = home.getY() + rise;
                // Places the template so its top layer sits at the given height; the base offset
                // depends on topLayer.
                var pos = new BlockPos(site.getX(), top - (template.topLayer() - 1) + 1, site.getZ());
                var start = IsletStructure.startAt(level, structure, pos);
                // The blocked test seam is checked after startAt so tests still exercise structure
                // creation.
                if (start == null || BLOCKED_FOR_TESTS || !clear(level, start.getBoundingBox())) {
                    continue;
                }
                // The site is recorded before it is written; a failed record places nothing.
                if (!IsletSites.record(level, start)) {
                    UltimateSkyblock.LOGGER.warn("The first islet could not be recorded at {}; none is placed",
                            start.getChunkPos());
                    return Optional.empty();
                }
                String id = IsletSiteRules.id(level.dimension().identifier().toString(),
                        start.getChunkPos().x(), start.getChunkPos().z());
                // The first-islet designation is set before blocks are written, so a write failure
                // still leaves the site indexed and marked first.
                IsletSites.first(level.getServer(), id);
                write(level, structure, start);
                UltimateSkyblock.LOGGER.info("Placed the first islet at {}", start.getBoundingBox().getCenter());
                return Optional.of(id);
            }
        }
        return Optional.empty();
    }

    private static boolean clear(ServerLevel level, BoundingBox box) {
        var pos = new BlockPos.MutableBlockPos();
        for (int x = box.minX() - CLEARANCE; x <= box.maxX() + CLEARANCE; x++) {
            for (int z = box.minZ() - CLEARANCE; z <= box.maxZ() + CLEARANCE; z++) {
                // The vertical range is clamped to the world's build limits; the horizontal range
                // is not, and checks whatever chunks it touches.
                for (int y = Math.max(level.getMinY(), box.minY() - CLEARANCE);
                        y <= Math.min(level.getMaxY(), box.maxY() + CLEARANCE); y++) {
                    if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Persist the structure: the start is set in its chunk, and every chunk its
     * box overlaps gets a reference to it and is filled.
     */
    private static void write(ServerLevel level, Holder<Structure> structure,
            StructureStart start) {
        var origin = start.getChunkPos();
        var box = start.getBoundingBox();
        var startChunk = level.getChunk(origin.x(), origin.z());
        startChunk.setStartForStructure(structure.value(), start);
        startChunk.markUnsaved();
        // >> 4 turns block coordinates into chunk coordinates, rounding negatives down, so -1
        // falls in chunk -1.
        for (int cx = (box.minX() >> 4); cx <= (box.maxX() >> 4); cx++) {
            for (int cz = (box.minZ() >> 4); cz <= (box.maxZ() >> 4); cz++) {
                var chunk = level.getChunk(cx, cz);
                // Every overlapped chunk, including the start chunk, gets a reference so lookups
                // from any of them find the start.
                chunk.addReferenceForStructure(structure.value(), origin.pack());
                chunk.markUnsaved();
                var area = new BoundingBox(cx << 4, level.getMinY(), cz << 4,
                        (cx << 4) + 15, level.getMaxY(), (cz << 4) + 15);
                // Per-chunk seed mixes in the chunk position, so each chunk's fill is repeatable
                // and differs from its neighbours.
                var rng = RandomSource.create(level.getSeed() ^ DRAW_SALT
                        ^ ChunkPos.pack(cx, cz));
                start.placeInChunk(level, level.structureManager(),
                        level.getChunkSource().getGenerator(), rng, area,
                        new ChunkPos(cx, cz));
            }
        }
    }
}
