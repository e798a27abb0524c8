package no.garnera.ultimateskyblock.run;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * One closed run's record.
 *
 * @param legacyMax the legacy ceiling the run is scored against; {@link #LEGACY_MAX_40} when a
 *                  record carries none
 * @param hallComplete whether the hall row was complete when the run ended
 */
public record RunStats(
        String series,
        int run,
        String world,
        long seed,
        int crew,
        long days,
        long playTicks,
        int tier,
        int challenges,
        int codex,
        int deaths,
        int revives,
        String endReason,
        long startedAt,
        long endedAt,
        Glory glory,
        int legacyMax,
        boolean hallComplete) {

    /** The legacy ceiling assumed for records that carry none. */
    public static final int LEGACY_MAX_40 = 19;

    /**
     * RecordCodecBuilder groups take at most 16 fields, so the last three travel in Tail.
     */
    public static final Codec<RunStats> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("series").forGetter(RunStats::series),
            Codec.INT.fieldOf("run").forGetter(RunStats::run),
            Codec.STRING.optionalFieldOf("world", "").forGetter(RunStats::world),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(RunStats::seed),
            Codec.INT.optionalFieldOf("crew", 0).forGetter(RunStats::crew),
            Codec.LONG.optionalFieldOf("days", 0L).forGetter(RunStats::days),
            // optional so records without play time still load
            Codec.LONG.optionalFieldOf("play_ticks", 0L).forGetter(RunStats::playTicks),
            Codec.INT.optionalFieldOf("tier", 0).forGetter(RunStats::tier),
            Codec.INT.optionalFieldOf("challenges", 0).forGetter(RunStats::challenges),
            Codec.INT.optionalFieldOf("codex", 0).forGetter(RunStats::codex),
            Codec.INT.optionalFieldOf("deaths", 0).forGetter(RunStats::deaths),
            Codec.INT.optionalFieldOf("revives", 0).forGetter(RunStats::revives),
            Codec.STRING.optionalFieldOf("end_reason", "").forGetter(RunStats::endReason),
            Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(RunStats::startedAt),
            Codec.LONG.optionalFieldOf("ended_at", 0L).forGetter(RunStats::endedAt),
            // the last three fields ride in one nested map codec; the stored form stays flat
            Tail.CODEC.forGetter(r -> new Tail(r.glory, r.legacyMax, r.hallComplete))
    ).apply(i, (series, run, world, seed, crew, days, playTicks, tier, challenges, codex, deaths, revives,
            endReason, startedAt, endedAt, tail) -> fromParts(series, run, world, seed, crew, days, playTicks,
            tier, challenges, codex, deaths, revives, endReason, startedAt, endedAt, tail)));

    /** The trailing record fields, codec-wise; {@link Glory#NONE} and {@link #LEGACY_MAX_40} apply when absent. */
    private record Tail(Glory glory, int legacyMax, boolean hallComplete) {

        /**
         * As a MapCodec its fields are read from and written to the same flat object as the
         * others.
         */
        static final MapCodec<Tail> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Glory.CODEC.optionalFieldOf("glory", Glory.NONE).forGetter(Tail::glory),
                Codec.INT.optionalFieldOf("legacy_max", LEGACY_MAX_40).forGetter(Tail::legacyMax),
                Codec.BOOL.optionalFieldOf("hall_complete", false).forGetter(Tail::hallComplete)
        ).apply(i, Tail::new));
    }

    public static final String ALL_DEAD = "all_dead";
    public static final String ABANDONED = "abandoned";
    public static final String RESTART = "restart";
    public static final String VICTORY_PREFIX = "victory_";

    public RunStats(String series, int run, String world, long seed, int crew, long days, long playTicks, int tier,
            int challenges, int codex, int deaths, int revives, String endReason, long startedAt, long endedAt,
            Glory glory) {
        // Older callers get the default ceiling and no hall completion.
        this(series, run, world, seed, crew, days, playTicks, tier, challenges, codex, deaths, revives, endReason,
                startedAt, endedAt, glory, LEGACY_MAX_40, false);
    }

    public boolean victory() {
        // "victory_" followed by any suffix counts as a victory.
        return endReason.startsWith(VICTORY_PREFIX);
    }

    /** The four-star ladder for ceilings below {@link #LEGACY_MAX}. */
    private static final int[] LEGACY_STARS = {4, 8, 12, 16};

    /** The ladder for ceilings of {@link #LEGACY_MAX} and above. */
    private static final int[] LEGACY_STARS_21 = {4, 9, 13, 18};

    private static final int LEGACY_MAX = 21;

    /** The legacy points a run earned from its tier, challenges, codex, glory, hall and deaths. */
    public int legacyPoints() {
        // Tier 1 or below gives 0 and tier 6 or above caps at 5. The maximum total of all lines is
        // 5+3+3+2+2+1+2+1+1+1 = 21, matching LEGACY_MAX.
        int points = Math.max(0, Math.min(5, tier - 1));
        points += challenges >= 20 ? 1 : 0;
        points += challenges >= 35 ? 1 : 0;
        points += challenges >= 50 ? 1 : 0;
        points += codex >= 400 ? 1 : 0;
        points += codex >= 800 ? 1 : 0;
        points += codex >= 1200 ? 1 : 0;
        points += glory.cleared() ? 2 : 0;
        points += glory.legend() ? 2 : 0;
        points += glory.cleared() && glory.heat() >= 5 ? 1 : 0;
        points += glory.ambitionCleared() ? 2 : 0;
        points += glory.dawn() && glory.ambitionCleared() ? 1 : 0;
        points += hallComplete ? 1 : 0;
        // A run with no crew gets no deathless point.
        points += deaths == 0 && crew > 0 ? 1 : 0;
        return points;
    }

    /** The current legacy ceiling. */
    public static int maxLegacy() {
        return LEGACY_MAX;
    }

    /**
     * Stars earned for {@code points}, using the ladder that belongs to the ceiling {@code max}.
     */
    public static int starsFor(int points, int max) {
        int stars = 0;
        // Each rung met adds a star. 17 points give 4 stars on the old ladder but 3 on the 21
        // ladder; 13 points give 3 on both.
        for (int need : max >= LEGACY_MAX ? LEGACY_STARS_21 : LEGACY_STARS) {
            if (points >= need) {
                stars++;
            }
        }
        return stars;
    }

    public int legacyStars() {
        return starsFor(legacyPoints(), legacyMax);
    }

    /** The ways one run can out-stand another. */
    public enum Measure {
        DAYS, TIER, CHALLENGES, CODEX, HEAT;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The measures in which this run beats every other run in {@code earlier}. Only positive values
     * count, heat only for a cleared run, and this run itself is skipped if present.
     */
    public EnumSet<Measure> bestsAgainst(List<RunStats> earlier) {
        EnumSet<Measure> bests = EnumSet.noneOf(Measure.class);
        List<RunStats> others = earlier.stream().filter(r -> !r.sameRun(this)).toList();
        // With nothing to compare against, there are no bests, so a series' first run never earns
        // one.
        if (others.isEmpty()) {
            return bests;
        }
        for (Measure measure : Measure.values()) {
            long value = value(measure);
            // The comparison is strict, so tying an earlier run earns no best.
            if (value > 0 && others.stream().allMatch(r -> r.value(measure) < value)) {
                bests.add(measure);
            }
        }
        return bests;
    }

    public long value(Measure measure) {
        return switch (measure) {
            case DAYS -> days;
            case TIER -> tier;
            case CHALLENGES -> challenges;
            case CODEX -> codex;
            // Heat from an uncleared run counts as 0, so it can neither win nor block.
            case HEAT -> glory.cleared() ? glory.heat() : 0L;
        };
    }

    public boolean sameRun(RunStats other) {
        // Identity is series plus run number only; other fields are ignored.
        return series.equals(other.series) && run == other.run;
    }

    /** Play time as {@code H:MM}. */
    public static String playTime(long ticks) {
        // Whole minutes only, remainder dropped. 72000 ticks is 3600 s, which is "1:00".
        long minutes = ticks / 20L / 60L;
        return String.format(Locale.ROOT, "%d:%02d", minutes / 60L, minutes % 60L);
    }

    /** Reassembles the split codec (see {@link Tail}). */
    @SuppressWarnings("java:S107")
    private static RunStats fromParts(String series, Integer run, String world, Long seed, Integer crew,
            Long days, Long playTicks, Integer tier, Integer challenges, Integer codex, Integer deaths,
            Integer revives, String endReason, Long startedAt, Long endedAt, Tail tail) {
        return new RunStats(series, run, world, seed, crew, days, playTicks, tier, challenges,
                codex, deaths, revives, endReason, startedAt, endedAt, tail.glory, tail.legacyMax, tail.hallComplete);
    }
}
