package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * Gentle plant regrowth. On an islet the team has visited, plants that have gone missing are
 * replanted from the structure template, a few per pass, at most once every {@code regrowDays}
 * per instance (the per-instance record lives in {@link LoreState}). Only plants on the
 * {@code regrows} tag are restored, and a cell near a player is never touched.
 */
public final class Regrowth {

    /** The plants we are willing to grow back. Data-driven so a datapack can add more. */
    public static final TagKey<Block> REGROWS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "regrows"));

    /** Replanting keeps at least this many blocks away from any player. */
    static final int PLAYER_RADIUS = 6;

    /** Swept every 10 s. */
    private static final int SWEEP_TICKS = 200;

    /** Instances whose pass is currently on the queue — never the same islet twice at once. */
    private static final Set<String> QUEUED = new HashSet<>();

    /**
     * Instances already examined today (world day), so an islet is walked at most once per day
     * even when it was left unstamped.
     */
    private static final Map<String, Long> EXAMINED = new HashMap<>();

    /** Candidate cells resolved from the template, cached per instance. */
    private static final Map<String, List<StructureTemplate.StructureBlockInfo>> CANDIDATES = new HashMap<>();

    /**
     * The resolved plants of {@link #REGROWS}. Built from registry holders on first use and
     * dropped when the server stops.
     */
    private static volatile @Nullable List<Block> plants;

    private Regrowth() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(Regrowth::tick);
        // Stopping the server discards all cached state.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            QUEUED.clear();
            EXAMINED.clear();
            CANDIDATES.clear();
            plants = null;
        });
    }

    /** The current world day, from the overworld clock. */
    public static long today(MinecraftServer server) {
        // One world day is 24000 ticks, so tick 50000 is day 2; the clock is read from the
        // overworld whatever the dimension.
        return server.overworld().getOverworldClockTime() / 24000L;
    }

    private static void tick(MinecraftServer server) {
        // With SWEEP_TICKS at 200 this fires once every 200 server ticks, about ten seconds at the
        // normal 20 ticks per second.
        if (server.getTickCount() % SWEEP_TICKS == 0) {
            sweep(server);
        }
    }

    /** One regrowth pass (flag-guarded) — the same path the world ticker runs. */
    public static void sweep(MinecraftServer server) {
        // Checked before the guard so a non-skyblock server or a disabled flag costs nothing
        // beyond this test.
        if (!Features.flag("callbacks") || !SkyblockState.isSkyblock(server)) {
            return;
        }
        Features.guard("callbacks", () -> {
            try (var t = Perf.time("callback.tick")) {
                pass(server, today(server));
            }
        });
    }

    /** A visited islet, structure start in hand. */
    public record Visited(ServerLevel level, String key, StructureStart start) {
    }

    /**
     * Every islet start the team has visited, optionally narrowed to one structure by path
     * suffix. Only chunks that are already loaded are scanned.
     */
    public static List<Visited> visitedStarts(MinecraftServer server, @Nullable String structureSuffix) {
        List<Visited> out = new ArrayList<>();
        // Copied first so the team state can change while each key is resolved without disturbing
        // this loop.
        for (String key : List.copyOf(TeamState.get(server).distinct(Keystones.ISLETS_VISITED))) {
            out.addAll(startsAt(server, key, structureSuffix));
        }
        return out;
    }

    /** The islet starts resolved back to one recorded {@code "dim:cx,cz"} key. */
    public static List<Visited> startsAt(MinecraftServer server, String key, @Nullable String structureSuffix) {
        List<Visited> out = new ArrayList<>();
        // The last colon splits the dimension from the chunk part, so a namespaced dimension such
        // as "minecraft:overworld:3,-2" still gives "minecraft:overworld" and "3,-2".
        int colon = key.lastIndexOf(':');
        int comma = key.indexOf(',', colon);
        // A key without both separators yields no starts instead of throwing.
        if (colon < 0 || comma < 0) {
            return out;
        }
        var levelKey = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION,
                Identifier.parse(key.substring(0, colon)));
        ServerLevel level = server.getLevel(levelKey);
        if (level == null) {
            return out;
        }
        int chunkX;
        int chunkZ;
        try {
            chunkX = Integer.parseInt(key.substring(colon + 1, comma));
            chunkZ = Integer.parseInt(key.substring(comma + 1));
        } catch (NumberFormatException bad) {
            return out;
        }
        // Never force this chunk: only an already-loaded chunk is asked.
        ChunkAccess loaded = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (loaded == null) {
            return out;
        }
        // Only islet structures count, and with a suffix only those whose registry path ends in
        // "/" plus that suffix, so "a" does not match a path ending in "ba".
        for (StructureStart start : loaded.getAllStarts().values()) {
            if (start.isValid()
                    && start.getStructure().type() == no.garnera.ultimateskyblock.world.gen.IsletStructure.TYPE
                    && (structureSuffix == null || level.registryAccess()
                        .lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                        .getKey(start.getStructure()).getPath().endsWith("/" + structureSuffix))) {
                out.add(new Visited(level, key, start));
            }
        }
        return out;
    }

    /**
     * Queue one restore job per visited islet that is due ({@code regrowDays}). Jobs run on
     * {@link WorkQueue}'s tick drain. Returns jobs submitted.
     */
    public static int pass(MinecraftServer server, long day) {
        LoreState state = LoreState.get(server);
        int regrowDays = SkyblockConfig.get().regrowDays;
        int submitted = 0;
        for (Visited v : visitedStarts(server, null)) {
            String key = v.key();
            Long stamped = EXAMINED.get(key);
            // Skipped when a job for this islet is still pending or it was already walked today;
            // either alone would let a second job in.
            if (QUEUED.contains(key) || (stamped != null && stamped == day)) {
                continue;
            }
            // The cooldown is read from the persisted lore record, while EXAMINED only lives until
            // the server stops.
            if (!RegrowthRules.due(day, state.data().regrow().get(key), regrowDays)) {
                continue;
            }
            // Mark queued so the same islet is not submitted twice.
            QUEUED.add(key);
            // The queued mark is taken back when the queue refuses the job, so the islet is tried
            // again on the next sweep.
            if (WorkQueue.submit(Regrowth.class, SWEEP_TICKS,
                    () -> restore(v.level(), v.start(), key, day))) {
                submitted++;
            } else {
                QUEUED.remove(key);
            }
        }
        return submitted;
    }

    /** The structure template's declared cells matching {@code kinds}, world positions. */
    public static List<StructureTemplate.StructureBlockInfo> cells(
            MinecraftServer server, StructureStart start, Iterable<Block> kinds) {
        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>();
        for (StructurePiece piece : start.getPieces()) {
            // Only single-template pool pieces carry a template to read; any other piece adds no
            // cells.
            if (!(piece instanceof PoolElementStructurePiece pool)
                    || !(pool.getElement() instanceof SinglePoolElement single)) {
                continue;
            }
            StructureTemplate template = server.getStructureTemplateManager()
                    .get(single.getTemplateLocation()).orElse(null);
            if (template == null) {
                continue;
            }
            // Only the rotation is applied, so the cells come out in world positions at the
            // piece's placed position.
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setRotation(pool.getRotation());
            for (Block kind : kinds) {
                out.addAll(template.filterBlocks(pool.getPosition(), settings, kind));
            }
        }
        return out;
    }

    /** The declared plants (see {@link #REGROWS}), resolved once. */
    public static List<Block> plants() {
        // The field is read once into a local so a concurrent reset to null between the check and
        // the return cannot yield null.
        List<Block> out = plants;
        if (out == null) {
            out = new ArrayList<>();
            for (net.minecraft.core.Holder<Block> block
                    : BuiltInRegistries.BLOCK.getTagOrEmpty(REGROWS)) {
                out.add(block.value());
            }
            // An empty tag caches an empty list and is not re-resolved until the server stops.
            plants = out;
        }
        return out;
    }

    /**
     * The state a replanted cell takes. A berry bush comes back fresh (age 0); every other plant
     * regrows exactly as the template declares it.
     */
    public static BlockState restoredState(BlockState declared) {
        // Only the berry bush is reset, to age 0; every other declared state, including other
        // ages, is kept as is.
        return declared.is(net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH)
                ? declared.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.AGE_3, 0)
                : declared;
    }

    private static List<StructureTemplate.StructureBlockInfo> candidates(
            MinecraftServer server, StructureStart start, String key) {
        // The cache is keyed by instance key alone and never invalidated before the server stops,
        // so a changed tag or template shows only after a restart.
        List<StructureTemplate.StructureBlockInfo> out = CANDIDATES.get(key);
        if (out == null) {
            out = cells(server, start, plants());
            CANDIDATES.put(key, out);
        }
        return out;
    }

    /** Runs on the tick drain; submitted only once an islet is due again. */
    private static void restore(ServerLevel level, StructureStart start, String key, long day) {
        try (var t = Perf.time("callback.tick")) {
            // Unqueued first, so a disabled flag or an exception below still lets a later pass
            // submit this islet.
            QUEUED.remove(key);
            if (!Features.flag("callbacks")) {
                return;
            }
            // The examination stamp (see EXAMINED) — before planting, so a pass that found the
            // field whole still never runs twice today.
            EXAMINED.put(key, day);
            MinecraftServer server = level.getServer();
            List<BlockPos> missing = new ArrayList<>();
            List<BlockState> plant = new ArrayList<>();
            // Set when a cell was skipped because a player was near.
            boolean crowded = false;
            for (StructureTemplate.StructureBlockInfo cell : candidates(server, start, key)) {
                BlockPos pos = cell.pos();
                BlockState state = restoredState(cell.state());
                // Only the lower half of a double plant is planted; the upper half follows it.
                boolean tall = state.hasProperty(
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF);
                // Upper halves are skipped here and placed together with their lower half below.
                if (tall && state.getValue(
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)
                        == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
                    continue;
                }
                // Never plant a cell whose chunk is unloaded, that is occupied, or where the
                // plant cannot survive.
                if (!level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()
                        || (tall && !level.getBlockState(pos.above()).isAir())
                        || !state.canSurvive(level, pos)) {
                    continue;
                }
                // Never plant a cell a player is near.
                double near = level.players().stream()
                        .filter(p -> !p.isSpectator())
                        .mapToDouble(p -> p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)))
                        .min().orElse(Double.MAX_VALUE);
                if (!RegrowthRules.clearOfPlayers(Math.sqrt(near), PLAYER_RADIUS)) {
                    crowded = true;
                    continue;
                }
                missing.add(pos.immutable());
                plant.add(state);
            }
            // Not the whole field in one pass: up to regrowPerPass cells, in a shuffle seeded
            // per instance and day.
            int replanted = 0;
            // The same islet and day give the same shuffle, so a repeated pass picks the same
            // cells; an empty list picks none.
            for (int index : RegrowthRules.pick(missing.size(),
                    no.garnera.ultimateskyblock.SkyblockConfig.get().regrowPerPass,
                    level.getSeed() ^ day ^ key.hashCode())) {
                BlockPos pos = missing.get(index);
                BlockState state = plant.get(index);
                // Flag 18 is 2 | 16: send to clients but skip neighbour updates, so the lower half
                // is not broken before its upper half exists.
                level.setBlock(pos, state, 18);
                if (state.hasProperty(
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                    level.setBlock(pos.above(), state.setValue(
                            net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF,
                            net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 18);
                }
                replanted++;
            }
            // A pass held back by nearby players that planted nothing leaves the islet
            // unstamped, so the regrowth it owes is kept; any other pass stamps it.
            boolean left = crowded && replanted == 0;
            if (!left) {
                LoreState.get(server).update(b -> b.regrow(key, day));
                if (replanted > 0) {
                    String name = level.registryAccess()
                            .lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                            .getKey(start.getStructure()).getPath();
                    int slash = name.lastIndexOf('/');
                    no.garnera.ultimateskyblock.run.Telemetry.note(server, "regrow",
                            name.substring(slash + 1) + ":" + replanted, null);
                    // The cue plays at the first survivor of the scan, which need not be one of
                    // the cells actually replanted.
                    no.garnera.ultimateskyblock.lore.Cues.emit(level, missing.get(0),
                            "MINOR", "islet.regrow");
                }
            }
        }
    }
}
