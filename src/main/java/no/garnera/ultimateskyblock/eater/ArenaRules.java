/*
 * Decides whether a deck of full blocks around a start cell makes a valid arena, as a resumable
 * state machine over a Snapshot. Scan moves START, FILL, CHECK, BELOW, LIGHTS, DONE; a phase
 * returns false only when the read budget is spent, and its position stays in fields so the next
 * step call resumes there. FILL floods the deck level into cells and their bounds, and the later
 * phases walk that same list, with index shared by BELOW and LIGHTS. Failures collect as reasons
 * and as capped fault cells packed by key, and verdict copies them out at any point.
 */
package no.garnera.ultimateskyblock.eater;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The arena checks as plain rules over a {@link Snapshot}, so they can be
 * tested without a world. Every failed check adds its reason; a few stop the
 * scan at once.
 */
public final class ArenaRules {

    /**
     * Cap on the fault cells kept for each kind, and on how many blocked columns BELOW records
     * before it stops looking at further cells.
     */
    public static final int MAX_FAULTS = 32;

    private ArenaRules() {
    }

    /** The world the checker walks. */
    public interface Snapshot {
        boolean overworld();

        /**
         * Checked for a column before any block in it is read; during FILL an unloaded neighbour
         * fails the scan but the flood goes on.
         */
        boolean loaded(int x, int z);

        boolean full(int x, int y, int z);

        /**
         * Used by BELOW for each block under a deck cell; a false answer marks that column
         * blocked.
         */
        boolean empty(int x, int y, int z);

        boolean lantern(int x, int y, int z);

        boolean bell(int x, int y, int z);

        /**
         * Compared per deck cell with Settings.homeDistance; any cell strictly nearer fails the
         * check.
         */
        double homeDistance(int x, int z);

        double placeDistance(int minX, int minZ, int maxX, int maxZ);

        /** Length of a known air run starting here, or 0. Default: no runs. */
        default int airBelow(int x, int y, int z) {
            // With 0 everywhere, BELOW reads every block down to openBelow one at a time.
            return 0;
        }
    }

    /** The thresholds the checks use. */
    public record Settings(
            int homeDistance,
            int placeDistance,
            /** Index by crew size - 1, clamped to the table. */
            int[] deckMin,
            int deckMax,
            int openBelow,
            int lanterns
    ) {

        int minFor(int crew) {
            // Crew is clamped to 1..deckMin.length before the index is taken, so crew 0 uses
            // deckMin[0] and, with a three-entry table, crew 5 uses deckMin[2].
            return deckMin[Math.max(1, Math.min(crew, deckMin.length)) - 1];
        }
    }

    /** What scanning found. */
    public record Verdict(
            boolean valid,
            int deck,
            int minX, int minZ, int maxX, int maxZ,
            int y,
            List<ArenaCheck.Reason> reasons,
            /** The cells that failed, capped per kind of fault. */
            Set<Long> faults,
            /** How many lanterns short. */
            int lanternsShort
    ) {
        public Verdict(
                boolean valid,
                int deck,
                int minX, int minZ, int maxX, int maxZ,
                int y,
                List<ArenaCheck.Reason> reasons,
                Set<Long> faults) {
            // Verdicts built without a lantern count report zero lanterns short.
            this(valid, deck, minX, minZ, maxX, maxZ, y, reasons, faults, 0);
        }
    }

    /** x, y and z are packed into 20 bits each. */
    public static long key(int x, int y, int z) {
        // Each coordinate keeps only its low 20 bits, so values in -524288..524287 come back
        // unchanged; x takes bits 40-59, y bits 20-39, z bits 0-19.
        return ((long) (x & 0xFFFFF) << 40) | ((long) (y & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    public static int keyX(long key) {
        // Shifting down by 40 leaves x's 20 bits at the bottom; the left shift by 44 moves x's bit
        // 19 to the sign bit and the arithmetic right shift spreads it back, so a stored 0xFFFFF
        // decodes as -1.
        return (int) (key >> 40 << 44 >> 44);
    }

    public static int keyY(long key) {
        // The left shift by 44 also drops the x bits that sit above y after the shift down by 20.
        return (int) (key >> 20 << 44 >> 44);
    }

    public static int keyZ(long key) {
        return (int) (key << 44 >> 44);
    }

    /** The whole check in one call; the server drives {@link Scan} across ticks instead. */
    public static Verdict scan(Snapshot world, int x, int y, int z, int crew, Settings settings) {
        Scan scan = new Scan(x, y, z, crew, settings);
        // With an unlimited budget no phase runs out of reads, so this one step reaches DONE and
        // the verdict is final.
        scan.step(world, Integer.MAX_VALUE);
        return scan.verdict();
    }

    /** Where a {@link Scan} stands. */
    private enum Phase { START, FILL, CHECK, BELOW, LIGHTS, DONE }

    /**
     * The scan as state, so it can be spread across ticks; the budget counts
     * block reads.
     */
    public static final class Scan {

        private final int x, y, z, crew;
        private final Settings settings;

        private final List<ArenaCheck.Reason> reasons = new ArrayList<>();
        /** Failing cells, capped per kind of fault. */
        private final Set<Long> faults = new LinkedHashSet<>();

        // FILL
        private final Set<Long> seen = new HashSet<>();
        /**
         * Deck cells found but not yet expanded, as {x, z}; left as is when FILL pauses, so the
         * next step resumes the flood.
         */
        private final ArrayDeque<int[]> queue = new ArrayDeque<>();
        /**
         * Accepted deck cells in flood order; CHECK, BELOW and LIGHTS all walk this list.
         */
        private final List<int[]> cells = new ArrayList<>();
        private Phase phase = Phase.START;
        private int minX, minZ, maxX, maxZ;
        /**
         * Set when any neighbour's chunk is unloaded; CHECK turns it into UNLOADED after the flood
         * ends.
         */
        private boolean unloaded;
        private boolean tooLarge;

        // BELOW
        private int index;
        /**
         * Depth under the deck being probed in the current cell, where 1 is the block at y - 1;
         * kept between steps so a paused column resumes at the same block.
         */
        private int column = 1;
        /** Columns with something solid within openBelow. */
        private int blocked;
        /**
         * One counter per fault kind: 0 unloaded neighbours, 1 cells too near home, 2 blocked
         * columns.
         */
        private final int[] faultCount = new int[3];

        // LIGHTS
        private int lanterns;
        private boolean bell;
        private int lanternsShort;

        private int used;

        public Scan(int x, int y, int z, int crew, Settings settings) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.crew = crew;
            this.settings = settings;
            this.minX = maxX = x;
            this.minZ = maxZ = z;
        }

        public int used() {
            return used;
        }

        /** Has the scan reached a verdict. */
        public boolean done() {
            return phase == Phase.DONE;
        }

        private static long pair(int x, int z) {
            // z is masked to 32 bits so a negative z does not fill x's half with ones.
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }

        /** Spend about {@code budget} reads. Returns true when finished. */
        public boolean step(Snapshot world, int budget) {
            // Resetting here makes the budget apply to each call, not to the whole scan.
            used = 0;
            while (phase != Phase.DONE) {
                // START and CHECK never pause, so a call can exceed the budget by START's single
                // read.
                boolean proceed = switch (phase) {
                    case START -> start(world);
                    case FILL -> fill(world, budget);
                    case CHECK -> check(world);
                    case BELOW -> below(world, budget);
                    case LIGHTS -> lights(world, budget);
                    case DONE -> true;
                };
                if (!proceed) {
                    return false;
                }
            }
            return true;
        }

        /** Stops the scan with a reason. */
        private boolean end(ArenaCheck.Reason reason) {
            reasons.add(reason);
            // Earlier reasons stay; going straight to DONE skips every later phase.
            phase = Phase.DONE;
            return true;
        }

        private boolean start(Snapshot world) {
            if (!world.overworld()) {
                return end(ArenaCheck.Reason.NOT_OVERWORLD);
            }
            // The overworld and loaded checks are not counted as reads.
            if (!world.loaded(x, z)) {
                return end(ArenaCheck.Reason.UNLOADED);
            }
            // Even this is a read the budget must see.
            used++;
            if (!world.full(x, y, z)) {
                return end(ArenaCheck.Reason.NOT_A_DECK);
            }
            seen.add(pair(x, z));
            queue.add(new int[]{x, z});
            phase = Phase.FILL;
            return true;
        }

        private boolean fill(Snapshot world, int budget) {
            // One more than deckMax, so a deck of exactly deckMax cells passes; with deckMax 100
            // the 101st popped cell trips it.
            int limit = settings.deckMax() + 1;
            while (!queue.isEmpty()) {
                // Up to four reads per cell, checked before each pop.
                if (used + 4 > budget) {
                    return false;
                }
                int[] at = queue.pollFirst();
                cells.add(at);
                minX = Math.min(minX, at[0]);
                maxX = Math.max(maxX, at[0]);
                minZ = Math.min(minZ, at[1]);
                maxZ = Math.max(maxZ, at[1]);
                if (cells.size() >= limit) {
                    // The flood stops here once the deck is larger than allowed.
                    tooLarge = true;
                    queue.clear();
                    break;
                }
                for (int[] next : new int[][]{
                        {at[0] + 1, at[1]}, {at[0] - 1, at[1]},
                        {at[0], at[1] + 1}, {at[0], at[1] - 1}}) {
                    // seen.add is false for a cell probed before, so each (x, z) is read at most
                    // once however many neighbours reach it.
                    if (seen.add(pair(next[0], next[1]))) {
                        if (!world.loaded(next[0], next[1])) {
                            unloaded = true;
                            // Recorded at the deck's height; the flood keeps going, so later
                            // unloaded neighbours are also recorded up to the cap.
                            addFault(0, next[0], y, next[1]);
                            continue;
                        }
                        used++;
                        if (world.full(next[0], y, next[1])) {
                            queue.addLast(next);
                        }
                    }
                }
            }
            phase = Phase.CHECK;
            return true;
        }

        private boolean check(Snapshot world) {
            // Unloaded is tested before size, and either one ends the scan without the size, home
            // or place checks.
            if (unloaded) {
                return end(ArenaCheck.Reason.UNLOADED);
            }
            if (tooLarge) {
                return end(ArenaCheck.Reason.DECK_TOO_LARGE);
            }

            // A deck too small still goes through the later checks, so its other reasons are
            // reported as well.
            if (cells.size() < settings.minFor(crew)) {
                reasons.add(ArenaCheck.Reason.DECK_TOO_SMALL);
            }
            boolean homeClose = false;
            for (int[] at : cells) {
                // These distance lookups are not counted against the budget.
                if (world.homeDistance(at[0], at[1]) < settings.homeDistance()) {
                    homeClose = true;
                    addFault(1, at[0], y, at[1]);
                }
            }
            if (homeClose) {
                reasons.add(ArenaCheck.Reason.TOO_NEAR_HOME);
            }
            if (world.placeDistance(minX, minZ, maxX, maxZ) < settings.placeDistance()) {
                reasons.add(ArenaCheck.Reason.TOO_NEAR_PLACE);
            }
            phase = Phase.BELOW;
            return true;
        }

        private void addFault(int kind, int fx, int fy, int fz) {
            if (faultCount[kind] < MAX_FAULTS) {
                faultCount[kind]++;
                faults.add(ArenaRules.key(fx, fy, fz));
            }
        }

        private boolean below(Snapshot world, int budget) {
            // Stops at the end of the deck or once MAX_FAULTS columns are blocked; past that the
            // remaining cells are not read.
            while (index < cells.size() && blocked < MAX_FAULTS) {
                int[] at = cells.get(index);
                while (column <= settings.openBelow()) {
                    int cy = y - column;
                    // Known air runs are skipped without spending reads.
                    int drop = world.airBelow(at[0], cy, at[1]);
                    // For openBelow 4 and a run of 2 reported at y - 1, column jumps to 3 and only
                    // y - 3 and y - 4 are read; a run past openBelow ends the column.
                    if (drop > 0) {
                        column += drop;
                        continue;
                    }
                    // Checked per block, with index and column left as they are, so the next step
                    // resumes inside this column.
                    if (used >= budget) {
                        return false;
                    }
                    used++;
                    // The first non-empty block ends this column; deeper blocks are not read.
                    if (!world.empty(at[0], cy, at[1])) {
                        addFault(2, at[0], cy, at[1]);
                        blocked++;
                        break;
                    }
                    column++;
                }
                index++;
                column = 1;
            }
            if (blocked > 0) {
                reasons.add(ArenaCheck.Reason.NOT_OPEN_BELOW);
            }
            // LIGHTS reuses index and must start again at the first cell.
            index = 0;
            phase = Phase.LIGHTS;
            return true;
        }

        private boolean lights(Snapshot world, int budget) {
            while (index < cells.size()) {
                // Each cell costs two reads, the lantern and the bell, both one block above the
                // deck.
                if (used + 2 > budget) {
                    return false;
                }
                int[] at = cells.get(index);
                used += 2;
                if (world.lantern(at[0], y + 1, at[1])) {
                    lanterns++;
                }
                if (world.bell(at[0], y + 1, at[1])) {
                    bell = true;
                }
                index++;
            }
            // With 4 lanterns required and 1 found this is 3; finding more than required gives 0.
            lanternsShort = Math.max(0, settings.lanterns() - lanterns);
            if (lanternsShort > 0) {
                reasons.add(ArenaCheck.Reason.TOO_FEW_LANTERNS);
            }
            if (!bell) {
                reasons.add(ArenaCheck.Reason.NO_BELL);
            }
            phase = Phase.DONE;
            return true;
        }

        public Verdict verdict() {
            // Valid needs DONE as well as no reasons, so a verdict taken mid-scan is never valid;
            // reasons and faults are copied, so later steps do not change a verdict already
            // returned.
            return new Verdict(
                    done() && reasons.isEmpty(),
                    cells.size(), minX, minZ, maxX, maxZ, y,
                    List.copyOf(reasons),
                    Collections.unmodifiableSet(new LinkedHashSet<>(faults)),
                    lanternsShort);
        }
    }
}
