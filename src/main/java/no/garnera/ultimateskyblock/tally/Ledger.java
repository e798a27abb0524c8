/*
 * Holds a tally's saved counts as one record and converts it through CODEC. Every field is
 * optional in stored data and falls back to a default when absent: empty lists, arrays and map,
 * zero for counters, SCHEMA for schema and -1 for day. Primitive int and long arrays go through
 * INTS and LONGS, which adapt the library's stream codecs to arrays.
 */
package no.garnera.ultimateskyblock.tally;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** The tally's saved counts: interned kinds, per-hour buckets, day and run totals, stop times and bests. */
public record Ledger(
    int schema,
    List<String> kinds,
    List<int[]> buckets,
    int cursor,
    int open,
    long[] today,
    long[] run,
    long passedHour,
    long passedRun,
    long best,
    long[] stopped,
    long day,
    int[] bestKinds,
    Map<String, Integer> bestWindow) {

    public static final int SCHEMA = 1;
    /**
     * Read as an int stream and turned into an array, and streamed back out when saving.
     */
    private static final Codec<int[]> INTS = Codec.INT_STREAM.xmap(IntStream::toArray, Arrays::stream);
    private static final Codec<long[]> LONGS = Codec.LONG_STREAM.xmap(LongStream::toArray, Arrays::stream);

    /**
     * Multiword fields are stored in snake_case, such as passed_hour and best_window. The group's
     * order must match the record's components for Ledger::new.
     */
    public static final Codec<Ledger> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.optionalFieldOf("schema", SCHEMA).forGetter(Ledger::schema),
        Codec.STRING.listOf().optionalFieldOf("kinds", List.of()).forGetter(Ledger::kinds),
        INTS.listOf().optionalFieldOf("buckets", List.of()).forGetter(Ledger::buckets),
        Codec.INT.optionalFieldOf("cursor", 0).forGetter(Ledger::cursor),
        Codec.INT.optionalFieldOf("open", 0).forGetter(Ledger::open),
        LONGS.optionalFieldOf("today", new long[0]).forGetter(Ledger::today),
        LONGS.optionalFieldOf("run", new long[0]).forGetter(Ledger::run),
        Codec.LONG.optionalFieldOf("passed_hour", 0L).forGetter(Ledger::passedHour),
        Codec.LONG.optionalFieldOf("passed_run", 0L).forGetter(Ledger::passedRun),
        Codec.LONG.optionalFieldOf("best", 0L).forGetter(Ledger::best),
        LONGS.optionalFieldOf("stopped", new long[0]).forGetter(Ledger::stopped),
        Codec.LONG.optionalFieldOf("day", -1L).forGetter(Ledger::day),
        INTS.optionalFieldOf("best_kinds", new int[0]).forGetter(Ledger::bestKinds),
        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("best_window", Map.of())
            .forGetter(Ledger::bestWindow)
    ).apply(i, Ledger::new));
}
