package no.garnera.ultimateskyblock.place;

import java.util.HashMap;
import java.util.Map;

/**
 * Minecraft-free rules for how far and how strongly each signal tier may
 * reach a player.
 */
public final class SignalRules {

    public static final double SOUND_DISTANCE = 12.0;

    private SignalRules() {}

    /** Most particles this tier may emit in one burst. */
    public static int particleCap(Signals.Tier tier) {
        return switch (tier) {
            case MINOR -> 4;
            case NOTABLE -> 16;
            case MAJOR -> 40;
            case MILESTONE -> 80;
        };
    }

    /** The brightest light the block may reach for this tier. */
    public static int lightStep(Signals.Tier tier) {
        return switch (tier) {
            case MINOR -> 0;       // never lights anything
            case NOTABLE -> 7;
            case MAJOR -> 11;
            case MILESTONE -> 15;
        };
    }

    /** Whether a point at {@code distanceSq} lies within {@code reach} blocks. */
    public static boolean inReach(double distanceSq, int reach) {
        return distanceSq <= (double) reach * reach;
    }

    /**
     * The volume heard at {@code distance}: falls linearly to 40% of
     * {@code volume} at {@code reach}, and is zero beyond it.
     */
    public static float reachVolume(float volume, double distance, int reach) {
        if (distance > reach) return 0;
        // At reach 16 and distance 8, volume 1.0 is heard at 0.7; distance is floored at 0 and
        // reach at 1 to keep the divisor positive.
        return (float) (volume * (1.0 - 0.6 * Math.max(0.0, distance) / Math.max(1, reach)));
    }

    /** Reach of the tier's signal, in blocks. */
    public static int attenuation(Signals.Tier tier) {
        return switch (tier) {
            case MINOR, NOTABLE -> 16;
            case MAJOR -> 32;
            case MILESTONE -> 48;
        };
    }

    /** Loudest volume this tier may play at. */
    public static float maxVolume(Signals.Tier tier) {
        return switch (tier) {
            case MINOR -> 0.4F;
            case NOTABLE -> 0.7F;
            case MAJOR, MILESTONE -> 1.0F;
        };
    }

    /** Whether a signal of this tier needs a witness before it is shown. */
    public static boolean needsWitness(Signals.Tier tier) {
        return tier == Signals.Tier.MINOR;
    }

    /**
     * Limits the asked tier to at most one step away from the cue's own tier.
     */
    public static Signals.Tier clampTier(Signals.Tier cue, Signals.Tier asked) {
        var tiers = Signals.Tier.values();
        int delta = asked.ordinal() - cue.ordinal();
        // Only reached when delta is above 1, so cue is never the last tier and the index stays in
        // range; the same holds below for the first tier.
        if (delta > 1) return tiers[cue.ordinal() + 1];
        if (delta < -1) return tiers[cue.ordinal() - 1];
        return asked;
    }

    /**
     * Share of the budget a tier may not spend into.
     */
    public static double reserve(Signals.Tier tier) {
        return switch (tier) {
            case MINOR -> 0.5;     // a minor never draws from the top half
            case NOTABLE -> 0.25;
            case MAJOR, MILESTONE -> 0.0;
        };
    }

    /**
     * A token bucket holding up to {@code perSecond} tokens, refilled at
     * {@code perSecond} per 20 ticks.
     */
    public static final class Budget {
        private final int perSecond;
        private double tokens;
        private long last = Long.MIN_VALUE;

        public Budget(int perSecond) {
            // At least one token per second, so a zero or negative rate still grants something.
            this.perSecond = Math.max(1, perSecond);
            this.tokens = this.perSecond;
        }

        /** @return whether the spend was granted. */
        public boolean take(long tick, int cost) {
            return take(tick, cost, 0.0);
        }

        /**
         * @param reserveShare the slice of the budget withheld from this caller;
         *   the spend is granted only while the bucket holds the cost on top of it.
         */
        public boolean take(long tick, int cost, double reserveShare) {
            // The first call only records the tick; refill starts from the second. A tick earlier
            // than last adds nothing.
            if (last != Long.MIN_VALUE && tick > last) {
                // Refill is perSecond every 20 ticks, capped at perSecond: at 10 per second, 4
                // ticks add 2 tokens.
                tokens = Math.min(perSecond, tokens + (tick - last) * perSecond / 20.0);
            }
            // last never moves backwards, so an out-of-order tick cannot earn a second refill
            // later.
            last = Math.max(last, tick);
            double floor = reserveShare * perSecond;
            // The epsilon keeps rounding in the refill from refusing an exact fit. With reserve
            // 0.5 and 10 per second, cost 1 needs 6 tokens.
            if (tokens + 1e-9 < cost + floor) return false;
            tokens -= cost;
            return true;
        }
    }

    /**
     * Remembers the tick a cue last fired at a position, so repeats within a
     * window can be dropped.
     */
    public static final class Dedupe {
        private final Map<String, Long> seen = new HashMap<>();

        public boolean fresh(long tick, String cue, long pos, int windowTicks) {
            if (!isFresh(tick, cue, pos, windowTicks)) return false;
            stamp(tick, cue, pos);
            return true;
        }

        /**
         * Whether this identity is new, <em>without</em> recording it.
         */
        public boolean isFresh(long tick, String cue, long pos, int windowTicks) {
            Long before = seen.get(cue + "@" + pos);
            // A stamp from a later tick counts as fresh, so a clock that went back is not blocked.
            return before == null || before > tick || tick - before >= windowTicks;
        }

        public void stamp(long tick, String cue, long pos) {
            seen.put(cue + "@" + pos, tick);
            // Past 4096 keys, entries older than 600 ticks or from the future are pruned; a window
            // above 600 may then forget a repeat.
            if (seen.size() > 4096) seen.values().removeIf(t -> t > tick || tick - t >= 600);
        }

        public void clear() {
            seen.clear();
        }
    }
}
