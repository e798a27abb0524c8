/*
 * Waits one day after the eater is gone, then rebuilds a rock beneath the stored deck and hands
 * back eaten items, driven by repeated calls to pass. The first qualifying pass stores the clock
 * time under FROM and returns. Once EaterClock reports dawn crossed and the rock's area is loaded
 * or a player is near, first runs its effects once and stores DAWN. Then grow reads the deck layer
 * and queues WorkQueue batches of column fills plus a final finish task, which lays grass, a
 * sapling and chests and stores the rock as grown. The static running field keeps passes from
 * starting a second grow while one is queued.
 */
package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.sound.MusicMoments;

/**
 * Once the eater is gone and a day has passed, the rock grows back from
 * below and gives back what was eaten. The persisted seams rock_from,
 * rock_dawn and the final_letter flag keep the dawn at-most-once;
 * completion is derived from the stored rock.
 */
public final class GivenRock {
    /**
     * Key in the stored nights map holding the overworld clock time at which the one-day wait
     * began.
     */
    static final String FROM = "rock_from";
    /**
     * Key in the nights map whose presence means the dawn effects already ran; first stores it
     * with the value 1.
     */
    static final String DAWN = "rock_dawn";
    /**
     * Id of the letter posted through Chronicle at dawn and recorded in the stored letters set.
     */
    static final String LETTER = "final_letter";
    /** Range within which a non-spectator player makes the rock ready. */
    static final int NEAR = 96;
    /** Placement budget: this many blocks per queued lens task. */
    static final int BATCH = 256;
    /** Work cost per placed block. */
    static final int MICROS_PER_BLOCK = 2;
    /** Ticks after which an unfinished run may be retried. */
    static final long STALE_TICKS = 1_200L;

    /**
     * Deck-layer cells as RockRules.cell keys: surviving are full-collision blocks, eaten are air;
     * any other block is in neither set.
     */
    private record Deck(Set<Long> surviving, Set<Long> eaten) {}
    /**
     * One grow attempt, shared by its lens batches and its finish task: since is the game time it
     * was queued, failed is set when a batch meets an unloaded chunk, placed counts stone and dirt
     * set.
     */
    private static final class Run {
        final long since;
        boolean failed;
        int placed;
        Run(long since) {
            this.since = since;
        }
    }

    /**
     * Set by grow only after all tasks were queued and cleared by finish; while set and younger
     * than STALE_TICKS, pass starts no new grow.
     */
    private static Run running;
    /**
     * Counts grows whose batches and finish task were all accepted by WorkQueue.
     */
    private static int runs;

    private GivenRock() {}

    /** Rebuild runs queued so far. */
    public static int runs() {
        return runs;
    }

    /** Forget the in-flight run and the counter. */
    public static void reset() {
        running = null;
        runs = 0;
    }

    /** The give-back completed all its effects. */
    public static boolean finished(MinecraftServer server) {
        // DAWN is stored by first, while grown and gaveBack are stored only by a finish that was
        // not skipped.
        EaterData d = EaterState.peek(server).data();
        return d.nights().containsKey(DAWN)
                && d.rock().isPresent()
                && d.rock().get().grown()
                && d.rock().get().gaveBack();
    }

    /** One pass: stamp the start, wait a day, then seal the dawn and grow the rock. */
    static void pass(MinecraftServer server) {
        EaterData state = EaterState.peek(server).data();
        Map<String, Long> nights = state.nights();
        // Nothing happens before the gone night is stored and a rock exists, or when the stored
        // state reports newer().
        if (state.newer() || !nights.containsKey("gone") || state.rock().isEmpty()) {
            return;
        }
        if (finished(server) || !Eater.active(server)) {
            return;
        }
        try (Perf.Timer ignored = Perf.time("eater.signs")) {
            ServerLevel overworld = server.overworld();
            long now = overworld.getOverworldClockTime();
            if (!nights.containsKey(DAWN)) { // stamp the start first
                Long from = nights.get(FROM);
                if (from == null) {
                    // The wait starts on this pass and the next pass compares against it.
                    put(server, FROM, now);
                    return;
                }
                // Once DAWN is stored this whole wait is skipped, so retries after a failed grow
                // run at once.
                if (!EaterClock.crossed(from, now, EaterClock.DAWN)) {
                    return;
                }
            }
            EaterData.Rock rock = state.rock().get();
            // Example: a run queued at game time 10_000 blocks passes until 11_200; after that it
            // counts as stale and is dropped below so a new grow may start.
            if (running != null && overworld.getGameTime() - running.since < STALE_TICKS) {
                return; // batches still in flight
            }
            running = null;
            if (!ready(overworld, rock)) {
                return; // not loaded and nobody near
            }
            // first runs only while DAWN is absent, so its letter, music and ending marker fire
            // once even when grow is retried.
            if (!nights.containsKey(DAWN)) {
                first(server, overworld, state); // seal the dawn before growing
            }
            // This uses the snapshot read at the start of the pass, taken before first ran.
            if (rock.grown() && rock.gaveBack()) {
                return;
            }
            grow(server, overworld, rock);
        }
    }

    /** The rock's chunks are loaded, or a player is within {@link #NEAR} of it. */
    private static boolean ready(ServerLevel level, EaterData.Rock rock) {
        // Only the x/z box is checked; the y bounds matter only for the player distance below.
        if (level.hasChunksAt(rock.minX(), rock.minZ(), rock.maxX(), rock.maxZ())) {
            return true;
        }
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue; // spectators do not count
            }
            // Distance from the player to the rock's box, as computed by FightRules.
            double d = FightRules.distance(player.getX(), player.getY(), player.getZ(),
                    rock.minX(), rock.minY(), rock.minZ(), rock.maxX(), rock.maxY(), rock.maxZ());
            if (d <= NEAR) {
                return true;
            }
        }
        return false;
    }

    /** The dawn, once: final letter, ending marker, finale music, persisted seal. */
    private static void first(MinecraftServer server, ServerLevel overworld, EaterData state) {
        if (!state.letters().contains(LETTER)) {
            // Post first, then record the letter from a fresh read.
            Chronicle.post(server, LETTER);
            // Reading the letters afresh after posting keeps any change made in between from being
            // overwritten by the older snapshot in state.
            Set<String> letters = new LinkedHashSet<>(EaterState.peek(server).data().letters());
            letters.add(LETTER);
            EaterState.get(server).update(b -> b.letters(letters));
        }
        Ending.markDue(server);
        List<ServerPlayer> witnesses = new ArrayList<>(); // real players only
        for (ServerPlayer player : overworld.players()) {
            if (!(player instanceof FakePlayer)) {
                witnesses.add(player);
            }
        }
        MusicMoments.finale(server, witnesses);
        // The seal is written last, so if an earlier step throws, the next pass runs first again;
        // the letter is still guarded by the letters set.
        put(server, DAWN, 1L);
    }

    private static void put(MinecraftServer server, String key, long day) {
        // Copies the current map rather than a caller's snapshot so keys written elsewhere since
        // are kept; FROM stores a clock time here, DAWN stores 1.
        Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
        nights.put(key, day);
        EaterState.get(server).update(b -> b.nights(nights));
    }

    /** Which cells still hold world — everything else the eater already ate. */
    private static Deck read(ServerLevel level, EaterData.Rock rock) {
        // Scans only the deckY layer over the box; a 5 by 5 box reads 25 cells.
        Set<Long> surviving = new LinkedHashSet<>();
        Set<Long> eaten = new LinkedHashSet<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int x = rock.minX(); x <= rock.maxX(); x++) {
            for (int z = rock.minZ(); z <= rock.maxZ(); z++) {
                BlockState state = level.getBlockState(mutable.set(x, rock.deckY(), z));
                if (state.isAir()) {
                    eaten.add(RockRules.cell(x, z));
                } else if (state.isCollisionShapeFullBlock(level, mutable)) {
                    surviving.add(RockRules.cell(x, z));
                }
            }
        }
        return new Deck(surviving, eaten);
    }

    private static void grow(MinecraftServer server, ServerLevel level, EaterData.Rock rock) {
        Deck deck = read(level, rock);
        // Integer midpoint, truncated toward zero: minX -5 and maxX 4 give 0.
        int mx = (rock.minX() + rock.maxX()) / 2;
        int mz = (rock.minZ() + rock.maxZ()) / 2;
        Set<Long> grass;
        // With no survivors, grass goes on the RockRules.fallback cells around the midpoint that
        // are still air at deck height.
        if (deck.surviving().isEmpty()) {
            grass = new LinkedHashSet<>(); // the whole deck is gone
            for (long cell : RockRules.fallback(mx, mz)) {
                if (level.getBlockState(new BlockPos(
                        RockRules.cellX(cell), rock.deckY(), RockRules.cellZ(cell))).isAir()) {
                    grass.add(cell);
                }
            }
        } else {
            grass = RockRules.grass(deck.surviving(), deck.eaten());
            if (grass.isEmpty()) {
                // No grass ring: fall back to a single air cell at the survivors' edge.
                long edge = RockRules.edgeCell(deck.surviving(),
                        rock.minX(), rock.minZ(), rock.maxX(), rock.maxZ(), mx, mz);
                // Long.MIN_VALUE means no edge cell was found; then grass stays empty and only
                // survivors get columns.
                if (edge != Long.MIN_VALUE && level.getBlockState(new BlockPos(
                        RockRules.cellX(edge), rock.deckY(), RockRules.cellZ(edge))).isAir()) {
                    grass = new LinkedHashSet<>(List.of(edge));
                }
            }
        }
        // Effectively final copy for the finish lambda.
        Set<Long> grassCells = grass;
        // Each survivor and grass cell gets a column filled below the deck.
        List<Long> pillar = new ArrayList<>(deck.surviving());
        pillar.addAll(grassCells);
        int cap = SkyblockConfig.get().eaterRockDepth;
        Run pending = new Run(level.getGameTime());
        List<long[]> batch = new ArrayList<>();
        int weight = 0;
        boolean queued = true;
        for (long cell : pillar) {
            // Depth grows with distance from the box edge, capped by eaterRockDepth from the
            // config.
            int depth = RockRules.depth(RockRules.edgeDistance(
                    RockRules.cellX(cell), RockRules.cellZ(cell),
                    rock.minX(), rock.minZ(), rock.maxX(), rock.maxZ()), cap);
            batch.add(new long[] {cell, depth});
            weight += depth;
            // Weight sums column depths, not blocks actually placed; with depth 20 per column, 13
            // columns reach 260 and go out as one batch costing 520.
            if (weight >= BATCH) {
                // Once a submit is refused, later batches are not submitted; the copy is needed
                // because batch is cleared and reused.
                queued = queued && submit(level, rock, pending, List.copyOf(batch), weight);
                batch.clear();
                weight = 0;
            }
        }
        if (!batch.isEmpty()) {
            queued = queued && submit(level, rock, pending, List.copyOf(batch), weight);
        }
        Set<Long> survivors = deck.surviving();
        // The finish task goes in after every batch, with a fixed cost of 512.
        queued = queued && WorkQueue.submit(GivenRock.class, 512,
                () -> finish(server, level, rock, pending, survivors, grassCells));
        // When any submit was refused, running stays null, so the next pass may retry at once and
        // read the deck again, including whatever queued batches placed.
        if (queued) {
            running = pending; // mark running only once everything is queued
            runs++;
        }
    }

    /** Queues one batch of columns, costed per block. */
    private static boolean submit(ServerLevel level, EaterData.Rock rock, Run pending,
            List<long[]> columns, int blocks) {
        // Cost is blocks times MICROS_PER_BLOCK, e.g. 260 blocks cost 520.
        return WorkQueue.submit(GivenRock.class, blocks * MICROS_PER_BLOCK,
                () -> lens(level, rock, pending, columns));
    }

    /** Block placement only; the columns carry their depth. */
    private static void lens(ServerLevel level, EaterData.Rock rock, Run pending,
            List<long[]> columns) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (long[] column : columns) {
            int x = RockRules.cellX(column[0]);
            int z = RockRules.cellZ(column[0]);
            // A missing chunk fails the whole run but the remaining columns still fill; finish
            // then skips grass and give-back.
            if (!level.hasChunkAt(mutable.set(x, rock.deckY(), z))) { // never load chunks here
                pending.failed = true; // the whole run fails
                continue;
            }
            // Fills from deckY - 1 downward for column[1] blocks; existing non-air blocks are kept
            // but still count toward the depth.
            for (int below = 0; below < column[1]; below++) {
                int y = rock.deckY() - 1 - below;
                if (y < level.getMinY()) {
                    // Stops at the world's bottom, so columns near the minimum height come out
                    // shorter.
                    break;
                }
                mutable.set(x, y, z);
                if (level.getBlockState(mutable).isAir()) {
                    boolean dirt = RockRules.dirt(below);
                    // UPDATE_CLIENTS sends the change to clients without neighbour updates.
                    level.setBlock(mutable, (dirt ? Blocks.DIRT : Blocks.STONE).defaultBlockState(), Block.UPDATE_CLIENTS);
                    pending.placed++;
                }
            }
        }
    }

    /** Lays the grass and sapling, hands back the ledger and marks the rock grown. */
    private static void finish(MinecraftServer server, ServerLevel level, EaterData.Rock rock,
            Run pending, Set<Long> survivors, Set<Long> grass) {
        try {
            if (pending.failed || !level.hasChunksAt(rock.minX(), rock.minZ(), rock.maxX(), rock.maxZ())) {
                // The finally block clears running, so the next pass may start a new grow straight
                // away.
                return; // a later pass retries from whatever survived
            }
            int mx = (rock.minX() + rock.maxX()) / 2;
            int mz = (rock.minZ() + rock.maxZ()) / 2;
            // Telemetry total: pillar blocks placed plus grass and sapling set here.
            int blocks = pending.placed;
            for (long cell : grass) {
                BlockPos above = new BlockPos(RockRules.cellX(cell), rock.deckY(), RockRules.cellZ(cell));
                if (level.getBlockState(above).isAir() && level.setBlock(above, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL)) {
                    blocks++;
                }
            }
            // The sapling goes only where grass was actually laid and the block above is air.
            long trunk = RockRules.sapling(grass, mx, mz);
            if (trunk != Long.MIN_VALUE) {
                BlockPos soil = new BlockPos(RockRules.cellX(trunk), rock.deckY(), RockRules.cellZ(trunk));
                if (level.getBlockState(soil).is(Blocks.GRASS_BLOCK)
                        && level.getBlockState(soil.above()).isAir()
                        && level.setBlock(soil.above(), Blocks.BIRCH_SAPLING.defaultBlockState(), Block.UPDATE_ALL)) {
                    blocks++;
                }
            }
            Set<Long> pool = new LinkedHashSet<>();
            // Chest spots come from survivors, or from grass when none survived, skipping the
            // sapling cell and needing air one block above the deck.
            for (long cell : survivors.isEmpty() ? grass : survivors) {
                if (cell != trunk && level.getBlockState(new BlockPos(
                        RockRules.cellX(cell), rock.deckY() + 1, RockRules.cellZ(cell))).isAir()) {
                    pool.add(cell);
                }
            }
            // Offers eight more candidate cells than the chest count derived from the ledger size.
            int wanted = RockRules.chests(VoidLedger.get(server).entries().size());
            int stacks = GiveBack.give(server, level, rock.deckY(),
                    RockRules.nearest(pool, mx, mz, wanted + 8));
            // Bounds come from the latest stored rock, falling back to the one this run used; the
            // two trailing true flags are the state finished() later checks.
            EaterData.Rock latest = EaterState.peek(server).data().rock().orElse(rock);
            EaterState.get(server).update(b -> b.rock(new EaterData.Rock(
                    latest.minX(), latest.minY(), latest.minZ(),
                    latest.maxX(), latest.maxY(), latest.maxZ(), latest.deckY(), true, true)));
            Telemetry.note(server, "eater_given", stacks + ":" + blocks, null);
            Signals.emitWithin(level, new BlockPos(mx, rock.deckY() + 1, mz),
                    Signals.Tier.MAJOR, Signals.cue("given.rock"));
        } finally {
            // Runs even when a step throws, so a broken finish never leaves running set.
            running = null;
        }
    }
}
