package no.garnera.ultimateskyblock.trader;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The facts a run leaves in the run ledger, and the line the visitors pick from them.
 */
public final class LedgerLines {
    /** How the run ended: 1 is a death, 4 a clear, 2 and 3 a leaving. */
    public static final String END = "vis.end";
    /** What killed a death ending: 1 void / 2 monster / 3 fall / 4 fire / 5 water / 6 famine / 7 anything else. */
    public static final String CAUSE = "vis.cause";
    /** The Eater's state at the end of the run. */
    public static final String EATER = "vis.eater";
    /** How many rooms the run reached. */
    public static final String ROOMS = "vis.rooms";

    static final long EATER_GONE = 4L;
    static final long WHOLE_HALL = 7L;

    private LedgerLines() {
    }

    /**
     * Order matters: void and kill are checked before byMonster, so a monster knocking the player
     * into the void still counts as void (1).
     */
    public static int cause(final String damageTypeId, final boolean byMonster) {
        if (damageTypeId.endsWith("out_of_world") || damageTypeId.endsWith("generic_kill")) return 1;
        if (byMonster) return 2;
        if (damageTypeId.endsWith(":fall") || damageTypeId.endsWith("fly_into_wall")) return 3;
        if (damageTypeId.endsWith("lava") || damageTypeId.endsWith("in_fire")
                || damageTypeId.endsWith("on_fire") || damageTypeId.endsWith("hot_floor")) return 4;
        if (damageTypeId.endsWith("drown")) return 5;
        if (damageTypeId.endsWith("starve")) return 6;
        return 7;
    }

    /** The facts a finished run leaves in the ledger. */
    public static Map<String, Long> facts(final int end, final int cause, final int tier, final long days,
            final Map<String, Integer> ranks, final int housed, final int rooms, final int eater) {
        final Map<String, Long> out = new HashMap<>();
        out.put(END, (long) end);
        out.put(CAUSE, (long) cause);
        out.put("vis.tier", (long) tier);
        out.put("vis.days", days);
        // One entry per persona under "vis.regard.<id>", the key LedgerCarry reads back.
        ranks.forEach((persona, rank) -> out.put("vis.regard." + persona, (long) rank.intValue()));
        out.put("vis.housed", (long) housed);
        out.put(ROOMS, (long) rooms);
        out.put(EATER, (long) eater);
        return out;
    }

    /**
     * The key of the line a visitor says about the last run, the first answer that holds,
     * or null when there was no run before.
     */
    public static @Nullable String pick(final Map<String, Long> last, final int runsBefore, final String persona) {
        // The first rule that holds wins: a gone Eater outranks a clear, a clear outranks a death,
        // and reaching WHOLE_HALL rooms outranks leaving.
        if (runsBefore <= 0) return null;
        if (last.getOrDefault(EATER, 0L).longValue() == EATER_GONE) return "eater";
        final long end = last.getOrDefault(END, 0L).longValue();
        if (end == 4L) return "cleared";
        if (end == 1L) {
            // A death with no cause recorded counts as 7, so it says "fell.other".
            final long cause = last.getOrDefault(CAUSE, 7L).longValue();
            return cause == 1L ? "fell.void" : cause == 2L ? "fell.monster" : "fell.other";
        }
        if (last.getOrDefault(ROOMS, 0L).longValue() >= WHOLE_HALL) return "rooms";
        if (end == 2L || end == 3L) return "left";
        return "again";
    }
}
