package no.garnera.ultimateskyblock.place;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flood-fill room scanner over a {@link RoomGrid}: from a start cell it collects the
 * connected mineable (air) cells and either returns them as the room interior or refuses
 * with reasons and a few fault cells. No world access.
 *
 * <p>The flood is capped at hard-cap + 1 cells; reaching the cap counts as a leak. A leak
 * is then explained as a missing roof, an opening to the void, or plain size. An unloaded
 * cell anywhere in the flood refuses the whole scan with {@link Reason#UNLOADED}.
 */
public final class RoomScan {

    public static final int MAX_REQUIRED = 8;
    public static final int MAX_HARD_CAP = 500;
    public static final int MAX_FAULTS = 8;

    /** Most fault cells reported for roof, wall and floor holes. */
    private static final int GAP_FAULTS = 4;

    private static final class Fill {
        final long[] queue;
        final int[] flags;
        final boolean[] floor;  // parallel to queue: non-mineable cell or world bottom below
        final boolean[] escaped; // parallel to queue: reached through a sky cell
        int n;
        int processed;          // queue[0, processed) had all neighbours examined
        boolean leaked;
        boolean unloaded;
        int doorSeen;        // OR of door bits (8) seen
        int reqSeen;         // OR of required-block bits seen
        boolean sawSky;      // a sky cell was reached
        int coveredTop = Integer.MIN_VALUE; // highest non-sky cell reached
        /** Sky cells entered from a cell that had not yet escaped. */
        final List<Long> events = new ArrayList<>();
        Fill(int cap) {
            queue = new long[cap];
            flags = new int[cap];
            floor = new boolean[cap];
            escaped = new boolean[cap];
        }
    }

    private static final int[][] DIRS = {{0,1,0},{0,0,-1},{1,0,0},{0,0,1},{-1,0,0},{0,-1,0}};
    private static final int DOWN = 5;

    private RoomScan() {
    }

    // ---- keys: one long per cell, no boxing on the hottest path ----

    /** 26 | 26 | 12 bits: x in the top 26, z in the middle 26, y in the low 12; all three
     *  are read back sign-extended. */
    public static long pack(int x, int y, int z) {
        // Each field is masked before shifting so a negative x or z cannot smear sign bits into
        // its neighbours. Ranges that survive the round trip: x and z in [-33554432, 33554431], y
        // in [-2048, 2047]. Example: pack(-1, 64, 2) sets the top 26 bits, puts 2 in bits 12..37
        // and 64 in the low 12.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFF);
    }
    public static int x(long key) { return (int) (key >> 38); }
    /**
     * Shifting left by 52 puts y's bit 11 in the sign bit, so the arithmetic right shift restores
     * negative heights; y = -64 reads back as -64.
     */
    public static int y(long key) { return (int) ((key << 52) >> 52); }
    /**
     * The left shift by 26 drops x, then the right shift by 38 drops y and sign-extends z.
     */
    public static int z(long key) { return (int) ((key << 26) >> 38); }

    // ---- result ----

    public enum Reason { TOO_SMALL, TOO_LARGE, OPEN_TO_VOID, NO_DOOR, NO_ROOF, TOO_DARK, MISSING_BLOCK,
        UNLOADED }

    /** @param interior the flooded cells; empty when the flood leaked */
    public record Raw(boolean valid, int volume, int[] bounds, long[] interior,
                      List<Reason> reasons, long[] faults, int missingMask) {
        /** {@code !reasons.contains(UNLOADED)} — an unloaded region is retry-later, not a
         *  verdict. */
        public boolean verdict() { return !reasons.contains(Reason.UNLOADED); }
    }

    public record Params(int minVolume, int maxVolume, boolean needsDoor, boolean needsRoof,
                         int minLight, int required, int hardCap, int voidProbeDepth,
                         int openCeiling) {
        public Params {
            if (minVolume < 1 || maxVolume < minVolume || required < 0 || required > MAX_REQUIRED
                    || hardCap < 1 || hardCap > MAX_HARD_CAP || minLight < 0 || minLight > 15
                    || voidProbeDepth < 1 || openCeiling < 1) {
                throw new IllegalArgumentException("bad room parameters");
            }
        }
    }

    // ---- the scan ----

    /** Start from the cell at {@code (sx,sy,sz)} if it is mineable, otherwise from the first
     *  mineable neighbour in {@link #DIRS} order. With neither, the result is TOO_SMALL. */
    public static Raw scan(RoomGrid grid, int sx, int sy, int sz, Params params) {
        long start = findStart(grid, sx, sy, sz);
        if (start == UNLOADED) return unloaded(sx, sy, sz);
        if (start == NONE) {
            return new Raw(false, 0, new int[]{sx, sy, sz, sx, sy, sz}, new long[0],
                    List.of(Reason.TOO_SMALL), new long[0], 0);
        }

        // With cap = hardCap + 1, a room of exactly hardCap cells still fills without leaking;
        // only reaching cap + 1 cells is reported as a leak.
        int cap = params.hardCap() + 1; // one extra: enough to know "too large"
        // Without a roof requirement the flood is cut off openCeiling levels above the start.
        // Example: start y = 70 with openCeiling 3 lets the flood enter y 70..72 only.
        int ceiling = params.needsRoof() ? Integer.MAX_VALUE
                : y(start) + params.openCeiling() - 1;
        Fill main = fill(grid, start, ceiling, cap);
        if (main.unloaded) return unloaded(sx, sy, sz);
        int[] bounds = bounds(main.queue, main.n);
        List<Reason> reasons = new ArrayList<>();
        List<Long> faults = new ArrayList<>();

        if (main.leaked) {
            // A roofless-looking leak is blamed on the roof only when a roof is required and the
            // flood either never reached a covered cell or passed through sky.
            if (params.needsRoof() && (main.coveredTop == Integer.MIN_VALUE || main.sawSky)) {
                if (main.coveredTop == Integer.MIN_VALUE) {
                    // Every reached cell is a sky cell, the start included.
                    reasons.add(Reason.NO_ROOF);
                    faults.add(start);
                } else {
                    // Refill up to the highest covered level only.
                    Fill roofed = fill(grid, start, main.coveredTop, cap);
                    if (roofed.unloaded) return unloaded(sx, sy, sz);
                    if (!roofed.leaked) {
                        // Sealed below the roof line: the roof is what is missing. Report
                        // the sky cells at the roof line as the holes.
                        reasons.add(Reason.NO_ROOF);
                        // Faults fill in order, roof-line holes first, up to GAP_FAULTS; toArray
                        // later caps the whole list at MAX_FAULTS.
                        for (int i = 0; i < roofed.n && faults.size() < GAP_FAULTS; i++) {
                            if (y(roofed.queue[i]) == main.coveredTop
                                    && (roofed.flags[i] & 4) != 0) {
                                faults.add(roofed.queue[i]);
                            }
                        }
                    } else if (floorHoles(grid, roofed, start, params.voidProbeDepth(), faults)) {
                        reasons.add(Reason.OPEN_TO_VOID);
                    } else if (wallGaps(roofed, faults)) {
                        reasons.add(Reason.OPEN_TO_VOID);
                    } else {
                        // No floor hole and no wall gap found: report the size.
                        reasons.add(Reason.TOO_LARGE);
                    }
                }
            } else {
                // No roof is in question here, so the leak is either a floor hole toward the void
                // or plain size.
                reasons.add(floorHoles(grid, main, start, params.voidProbeDepth(), faults)
                        ? Reason.OPEN_TO_VOID : Reason.TOO_LARGE);
            }
            // A leaked flood stopped at cap, so volume is cap and not the real size; interior
            // stays empty and missingMask stays 0.
            return new Raw(false, main.n, bounds, new long[0], reasons, toArray(faults), 0);
        }

        // The stricter of maxVolume and hardCap applies, though a sealed flood never exceeds
        // hardCap.
        if (main.n > Math.min(params.maxVolume(), params.hardCap())) reasons.add(Reason.TOO_LARGE);
        if (main.n < params.minVolume()) reasons.add(Reason.TOO_SMALL);
        if (params.needsDoor() && main.doorSeen == 0) reasons.add(Reason.NO_DOOR);

        if (params.minLight() > 0) {
            List<long[]> dark = new ArrayList<>();
            for (int i = 0; i < main.n; i++) {
                // Light sits in bits 12..15 of the cell word, giving a range of 0..15, which
                // matches the bound Params checks on minLight.
                int light = (main.flags[i] >> 12) & 0xF;
                // Only cells standing on something are checked, so dark air higher up in the room
                // does not fail it.
                if (main.floor[i] && light < params.minLight()) dark.add(new long[]{light, main.queue[i]});
            }
            if (!dark.isEmpty()) {
                reasons.add(Reason.TOO_DARK);
                dark.sort((a, b) -> Long.compare(a[0], b[0])); // darkest first
                for (int i = 0; i < Math.min(MAX_FAULTS, dark.size()); i++) faults.add(dark.get(i)[1]);
            }
        }

        // The low `required` bits are the blocks needed. Example: required = 3 and reqSeen = 0b101
        // gives missing = 0b010.
        int missing = ((1 << params.required()) - 1) & ~main.reqSeen;
        if (missing != 0) reasons.add(Reason.MISSING_BLOCK);

        return new Raw(reasons.isEmpty(), main.n, bounds,
                Arrays.copyOf(main.queue, main.n), reasons, toArray(faults), missing);
    }

    // ---- the flood ----

    /** @param ceiling highest y the flood may enter; cells above are never enqueued */
    private static Fill fill(RoomGrid grid, long start, int ceiling, int cap) {
        Fill f = new Fill(cap);
        // Sized for up to cap entries at about a half load factor, so the set should not rehash
        // during a full flood.
        LongOpenHashSet seen = new LongOpenHashSet(cap * 2);
        f.queue[0] = start;
        f.flags[0] = grid.cell(x(start), y(start), z(start));
        seen.add(start);
        f.n = 1;
        visit(f, 0, false);

        // The loop stops on the first leak, so cells past `processed` may still have faces that
        // were never examined.
        for (int head = 0; head < f.n && !f.leaked; head++) {
            f.processed = head;
            long cur = f.queue[head];
            for (int d = 0; d < 6; d++) {
                int ny = y(cur) + DIRS[d][1];
                // Positions outside the grid's height or above the ceiling are never entered. The
                // only one that counts as floor is falling below minY, where the world bottom acts
                // as the floor.
                if (ny < grid.minY() || ny > grid.maxY() || ny > ceiling) {
                    if (d == DOWN && ny < grid.minY()) f.floor[head] = true;
                    continue;
                }
                int nx = x(cur) + DIRS[d][0];
                int nz = z(cur) + DIRS[d][2];
                long np = pack(nx, ny, nz);
                // A wall cell is never added to `seen`, so it may be examined again from another
                // side; its bits are only ORed in, and floor is set per cell, so repeats do no
                // harm.
                if (seen.contains(np)) continue;
                int c = grid.cell(nx, ny, nz);
                // Bit 2 marks the cell as not loaded; the whole flood is abandoned so nothing is
                // decided from unseen terrain.
                if ((c & 2) != 0) {
                    f.unloaded = true;
                    return f; // never decide on what was not seen
                }
                if ((c & 1) == 0) {
                    // A wall cell: note its door and required-block bits.
                    f.doorSeen |= c & 8;
                    f.reqSeen |= c >> 4 & 0xFF;
                    if (d == DOWN) f.floor[head] = true;
                    continue;
                }
                f.queue[f.n] = np;
                f.flags[f.n] = c;
                seen.add(np);
                // visit has to run before n++ because it reads flags[i] and queue[i] at the new
                // slot.
                visit(f, f.n, f.escaped[head]);
                f.n++;
                // A room of exactly cap - 1 cells does not trip this check.
                if (f.n >= cap) {
                    f.leaked = true; // sentinel: bigger than any allowed room
                    break;
                }
            }
            if (!f.leaked) {
                // Every face of this cell has now been enqueued or examined.
                f.processed = head + 1;
            }
        }
        return f;
    }

    /**
     * Tracks door and required bits, sky and covered height for the cell in slot i. It also
     * propagates `escaped`, so only the first sky cell along each path is logged in `events`.
     */
    private static void visit(Fill f, int i, boolean parentEscaped) {
        int c = f.flags[i];
        f.doorSeen |= c & 8;
        f.reqSeen |= c >> 4 & 0xFF;
        boolean sky = (c & 4) != 0;
        if (sky) {
            f.sawSky = true;
            if (!parentEscaped) f.events.add(f.queue[i]);
        } else {
            f.coveredTop = Math.max(f.coveredTop, y(f.queue[i]));
        }
        f.escaped[i] = parentEscaped || sky;
    }

    /** Sky entry cells outside the horizontal extent of the covered cells. */
    private static boolean wallGaps(Fill f, List<Long> faults) {
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
        int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (int i = 0; i < f.n; i++) {
            if ((f.flags[i] & 4) != 0) continue;
            x0 = Math.min(x0, x(f.queue[i])); x1 = Math.max(x1, x(f.queue[i]));
            z0 = Math.min(z0, z(f.queue[i])); z1 = Math.max(z1, z(f.queue[i]));
        }
        boolean any = false;
        for (long event : f.events) {
            if (x(event) < x0 || x(event) > x1 || z(event) < z0 || z(event) > z1) {
                any = true;
                if (faults.size() < GAP_FAULTS) faults.add(event);
            }
        }
        return any;
    }

    /**
     * Beyond MAX_FAULTS the remaining entries are dropped.
     */
    private static long[] toArray(List<Long> list) {
        long[] out = new long[Math.min(MAX_FAULTS, list.size())];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    /** Cells on the lowest floor level, inside that floor's footprint, that have no floor
     *  beneath them: holes. With no floor at all, probes straight down from the start.
     *  Adds the holes as faults. */
    private static boolean floorHoles(RoomGrid grid, Fill f, long start, int depth, List<Long> faults) {
        int floorY = Integer.MAX_VALUE;
        // Only fully processed cells are used, because a cell whose down face was never examined
        // has an unknown floor flag.
        for (int i = 0; i < f.processed; i++) if (f.floor[i]) floorY = Math.min(floorY, y(f.queue[i]));
        if (floorY == Integer.MAX_VALUE) {
            // No floor cell: the start is open to the void unless a loaded wall cell lies
            // within `depth` cells below it.
            int bottomProof = -depth;
            // Probes 1..depth cells down and stops at the world bottom. Finding a loaded wall cell
            // proves there is ground below, but an unloaded cell proves nothing.
            for (int dy = 1; dy <= -bottomProof; dy++) {
                if (y(start) - dy < grid.minY()) break;
                int c = grid.cell(x(start), y(start) - dy, z(start));
                if ((c & 1) == 0 && (c & 2) == 0) return false;
            }
            faults.add(start);
            return true;
        }
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
        int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (int i = 0; i < f.processed; i++) {
            if (!f.floor[i] || y(f.queue[i]) != floorY) continue;
            x0 = Math.min(x0, x(f.queue[i])); x1 = Math.max(x1, x(f.queue[i]));
            z0 = Math.min(z0, z(f.queue[i])); z1 = Math.max(z1, z(f.queue[i]));
        }
        boolean any = false;
        // A cell on the floor level, inside the footprint, with nothing under it is counted as a
        // hole; cells outside the footprint are treated as the room's edge, not as holes.
        for (int i = 0; i < f.processed; i++) {
            long c = f.queue[i];
            if (f.floor[i] || y(c) != floorY) continue;
            if (x(c) < x0 || x(c) > x1 || z(c) < z0 || z(c) > z1) continue;
            any = true;
            if (faults.size() < GAP_FAULTS) faults.add(c);
        }
        return any;
    }

    /**
     * Neither sentinel can be made by pack from a mineable cell at real coordinates, because both
     * have low bits of 0 or 1 and a top field at the x minimum.
     */
    private static final long NONE = Long.MIN_VALUE;
    private static final long UNLOADED = Long.MIN_VALUE + 1;

    private static long findStart(RoomGrid grid, int x, int y, int z) {
        int c = grid.cell(x, y, z);
        if ((c & 2) != 0) return UNLOADED;
        if ((c & 1) != 0) return pack(x, y, z);
        for (int[] d : DIRS) {
            int ny = y + d[1];
            if (ny < grid.minY() || ny > grid.maxY()) continue;
            int neighbourCell = grid.cell(x + d[0], ny, z + d[2]);
            // An unloaded neighbour stops the search even when a later direction would have given
            // a start, so the start never depends on loading order.
            if ((neighbourCell & 2) != 0) return UNLOADED;
            if ((neighbourCell & 1) != 0) return pack(x + d[0], ny, z + d[2]);
        }
        return NONE;
    }

    private static Raw unloaded(int x, int y, int z) {
        return new Raw(false, 0, new int[]{x, y, z, x, y, z}, new long[0],
                List.of(Reason.UNLOADED), new long[0], 0);
    }

    private static int[] bounds(long[] cells, int n) {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < n; i++) {
            box[0] = Math.min(box[0], x(cells[i])); box[1] = Math.min(box[1], y(cells[i]));
            box[2] = Math.min(box[2], z(cells[i])); box[3] = Math.max(box[3], x(cells[i]));
            box[4] = Math.max(box[4], y(cells[i])); box[5] = Math.max(box[5], z(cells[i]));
        }
        return box;
    }
}
