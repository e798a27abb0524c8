package no.garnera.ultimateskyblock.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The clock of each generator face's vein. A face that forms an ore has spent its vein: it rests,
 * forming only plain rock, until the vein has regrown {@link #REGROW_TICKS} later; then it is
 * readied and rolls again. The clock also remembers when each face last rolled, and which faces a
 * Stone Familiar works.
 *
 * <p>Clocks are kept in memory per dimension, on the level's game time, and forgotten when the
 * server stops: after a restart every face reads as regrown.
 */
public final class VeinClock {

    /** Ticks a spent vein takes to regrow. */
    public static final int REGROW_TICKS = 400;

    /** One face's clock. */
    private static final class Clock {
        /** Game time of the last ore, or {@link Long#MIN_VALUE} when it never formed one. */
        long spent = Long.MIN_VALUE;
        /** Game time of the last roll, or {@link Long#MIN_VALUE} when it never rolled. */
        long rolled = Long.MIN_VALUE;
        /** Ticks the regrowth is set back by hurried mining; cleared by the next ore. */
        long delay;
        /**
         * Set and cleared only through setFamiliar().
         */
        boolean familiar;

        boolean spent() {
            // Long.MIN_VALUE is the "never" marker; a real game time never equals it.
            return spent != Long.MIN_VALUE;
        }

        /** The game time the vein has fully regrown. */
        long ready() {
            // Spent at 1000 with a delay of 60, the vein is ready at 1460. Only meaningful once
            // spent() is true.
            return spent + REGROW_TICKS + delay;
        }
    }

    /**
     * Keyed by dimension, then by face. A clock, once created, stays until the server stops.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Clock>> CLOCKS = new HashMap<>();

    private VeinClock() {
    }

    public static void register() {
        // The clocks live in memory only: drop them with the server.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CLOCKS.clear());
    }

    private static Map<BlockPos, Clock> clocks(ServerLevel level) {
        return CLOCKS.computeIfAbsent(level.dimension(), dimension -> new HashMap<>());
    }

    private static Clock clock(ServerLevel level, BlockPos pos) {
        // Keyed by an immutable copy, since callers may pass a mutable cursor.
        return clocks(level).computeIfAbsent(pos.immutable(), p -> new Clock());
    }

    /**
     * Unlike clock(), this never creates a clock, so reads leave the maps as they are.
     */
    private static Clock peek(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Clock> clocks = CLOCKS.get(level.dimension());
        return clocks == null ? null : clocks.get(pos);
    }

    /** Was the block at {@code pos} formed by a generator, and is it still that block? */
    public static boolean known(ServerLevel level, BlockPos pos) {
        return GeneratorSpeed.known(level, pos);
    }

    /**
     * Whether a face forming a block now may roll for ore: only once its vein has regrown. A roll
     * that may go ahead is recorded as the face's last roll.
     */
    public static boolean mayRoll(ServerLevel level, BlockPos pos) {
        // A resting face is not recorded as having rolled.
        if (resting(level, pos)) return false;
        clock(level, pos).rolled = level.getGameTime();
        return true;
    }

    /** A face formed an ore: its vein is spent and starts to regrow. */
    public static void oreProduced(ServerLevel level, BlockPos pos) {
        Clock clock = clock(level, pos);
        clock.spent = level.getGameTime();
        // A new ore drops whatever delay hurried mining had added.
        clock.delay = 0;
    }

    /**
     * How far the face's vein has regrown, from 0 just after an ore to 1 once regrown; a face that
     * never formed an ore reads 1.
     */
    public static double regrowth(ServerLevel level, BlockPos pos) {
        Clock clock = peek(level, pos);
        if (clock == null || !clock.spent()) return 1.0;
        long since = level.getGameTime() - clock.spent;
        // Spent at 1000 and read at 1200 with no delay, 200 / 400 gives 0.5. The divisor is at
        // least REGROW_TICKS, since delay never goes negative. A reading from before the spent
        // time clamps to 0.
        return Math.max(0.0, Math.min(1.0, since / (double) (REGROW_TICKS + clock.delay)));
    }

    /** Is the face's vein still regrowing? */
    public static boolean resting(ServerLevel level, BlockPos pos) {
        // True exactly while game time is before ready().
        return regrowth(level, pos) < 1.0;
    }

    /**
     * A face mined faster than its block takes to break: its regrowth is set back by
     * {@code breakTicks}, until the next ore.
     */
    public static void hurried(ServerLevel level, BlockPos face, int breakTicks) {
        Clock clock = peek(level, face);
        // Only a regrowing vein can be set back; a negative count sets nothing back.
        if (clock == null || !clock.spent() || !resting(level, face)) return;
        clock.delay += Math.max(0, breakTicks);
    }

    /** Marks or clears a face as worked by a Stone Familiar. */
    public static void setFamiliar(ServerLevel level, BlockPos pos, boolean familiar) {
        if (familiar) {
            clock(level, pos).familiar = true;
            return;
        }
        // Clearing never creates a clock for a face that has none.
        Clock clock = peek(level, pos);
        if (clock != null) clock.familiar = false;
    }

    /** Is the face worked by a Stone Familiar? */
    public static boolean familiar(ServerLevel level, BlockPos pos) {
        Clock clock = peek(level, pos);
        return clock != null && clock.familiar;
    }

    /**
     * The faces within {@code range} of {@code center} whose vein regrew after {@code after} and
     * by {@code now}. Faces a Stone Familiar works are left out, since no one needs calling to them.
     */
    public static List<BlockPos> readied(ServerLevel level, BlockPos center, int range, long after, long now) {
        List<BlockPos> out = new ArrayList<>();
        Map<BlockPos, Clock> clocks = CLOCKS.get(level.dimension());
        if (clocks == null) return out;
        for (Map.Entry<BlockPos, Clock> entry : clocks.entrySet()) {
            Clock clock = entry.getValue();
            // A face that never formed an ore has no regrowth to report.
            if (!clock.spent() || clock.familiar || !entry.getKey().closerThan(center, range)) continue;
            long ready = clock.ready();
            // The window is open at after and closed at now. With after 1400 and now 1460, a face
            // ready at 1460 is listed and one ready at 1400 is not, so back-to-back windows never
            // list a face twice.
            if (ready > after && ready <= now) out.add(entry.getKey());
        }
        return out;
    }

    /** The faces within {@code range} of {@code center} that rolled at or after {@code since}. */
    public static List<BlockPos> rolledSince(ServerLevel level, BlockPos center, int range, long since) {
        List<BlockPos> out = new ArrayList<>();
        Map<BlockPos, Clock> clocks = CLOCKS.get(level.dimension());
        if (clocks == null) return out;
        for (Map.Entry<BlockPos, Clock> entry : clocks.entrySet()) {
            Clock clock = entry.getValue();
            // The marker check keeps never-rolled faces out even when since is Long.MIN_VALUE.
            if (clock.rolled != Long.MIN_VALUE && clock.rolled >= since
                    && entry.getKey().closerThan(center, range)) {
                out.add(entry.getKey());
            }
        }
        return out;
    }
}
