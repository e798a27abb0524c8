package no.garnera.ultimateskyblock.fishing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Per-server salvage state: shuffled card decks, per-player dry-catch counters and tide values, the set of seen
 * cards, and the players whose first card has been dealt.
 *
 * <p>A deck is a shuffled order of {@code size} cards, paid in turn and reshuffled once drained.</p>
 */
public class SalvageState extends LazyData {
    /**
     * Sets are saved as lists, and the constructor turns them back into sets, dropping duplicates.
     * Every field defaults to empty when absent.
     */
    public static final Codec<SalvageState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT.listOf()).optionalFieldOf("decks", Map.of()).forGetter(s -> s.decks),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("dry", Map.of()).forGetter(s -> s.dry),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("tide", Map.of()).forGetter(s -> s.tide),
            Codec.STRING.listOf().optionalFieldOf("seen", List.of()).forGetter(s -> List.copyOf(s.seen)),
            Codec.STRING.listOf().optionalFieldOf("first", List.of()).forGetter(s -> List.copyOf(s.first))
        ).apply(instance, (decks, dry, tide, seen, first) -> new SalvageState(decks, dry, tide, seen, first)));

    /**
     * A world with no saved salvage data starts from the no-arg constructor.
     */
    public static final SavedDataType<SalvageState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "salvage"),
        SalvageState::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /** deck name -> remaining cards, in draw order. */
    private final Map<String, List<Integer>> decks;
    /** player -> dry catches in a row. */
    private final Map<String, Integer> dry;
    /** player -> tide value. */
    private final Map<String, Double> tide;
    /** cards already seen. */
    private final Set<String> seen;
    /** players whose first card has been dealt. */
    private final Set<String> first;

    public SalvageState() {
        this(Map.of(), Map.of(), Map.of(), List.of(), List.of());
    }

    private SalvageState(
        Map<String, List<Integer>> decks,
        Map<String, Integer> dry,
        Map<String, Double> tide,
        List<String> seen,
        List<String> first
    ) {
        // Decoded collections are copied into mutable ones, with each deck list copied too,
        // because later calls mutate them in place.
        this.first = new LinkedHashSet<>(first);
        this.decks = new HashMap<>();
        decks.forEach((k, v) -> this.decks.put(k, new ArrayList<>(v)));
        this.dry = new HashMap<>(dry);
        this.tide = new HashMap<>(tide);
        this.seen = new LinkedHashSet<>(seen);
    }

    public static SalvageState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /**
     * Draw the next card from {@code deck}'s shuffled cycle over {@code size} cards, removing it.
     *
     * <p>Callers that may not spend the card should {@link #peek} first and {@link #take} only once it is spent;
     * {@code draw} is the form for callers that spend unconditionally.</p>
     */
    public int draw(String deck, int size, RandomSource random) {
        int next = peek(deck, size, random);
        take(deck, next);
        return next;
    }

    /**
     * The card a deck would pay next, reshuffling once the cycle has drained, <em>without</em> removing it. The card
     * stays in the deck until {@link #take}.
     */
    public int peek(String deck, int size, RandomSource random) {
        // A new deck entry is created empty here, so the first peek on it always shuffles.
        List<Integer> remaining = decks.computeIfAbsent(deck, k -> new ArrayList<>());
        // Shrinking size drops out-of-range cards at once. Growing size adds the new cards only at
        // the next reshuffle.
        remaining.removeIf(n -> n >= size); // drop cards beyond the current deck size
        // Size must be at least 1; otherwise the deck stays empty and getFirst throws.
        if (remaining.isEmpty()) {
            for (int i = 0; i < size; i++) {
                remaining.add(i);
            }
            // Fisher-Yates shuffle.
            for (int i = remaining.size() - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                // This is a swap in one line: set returns the value it replaced.
                remaining.set(i, remaining.set(j, remaining.get(i)));
            }
            setDirty();
        }
        // Repeated peeks return the same card until take removes it.
        return remaining.getFirst();
    }

    /** Consume {@code card} from {@code deck}'s current cycle, if still present. Returns whether it was removed. */
    public boolean take(String deck, int card) {
        List<Integer> remaining = decks.get(deck);
        // Explicit boxing selects remove(Object), removing by value rather than by index. A deck
        // that was never peeked returns false.
        if (remaining == null || !remaining.remove(Integer.valueOf(card))) {
            return false;
        }
        setDirty();
        return true;
    }

    /** Cards left before the next reshuffle. */
    public int remaining(String deck) {
        return decks.getOrDefault(deck, List.of()).size();
    }

    public boolean firstDealt(UUID player) {
        return first.contains(player.toString());
    }

    public void setFirstDealt(UUID player) {
        if (first.add(player.toString())) {
            setDirty();
        }
    }

    public int dryCatches(UUID player) {
        return dry.getOrDefault(player.toString(), 0);
    }

    public void setDryCatches(UUID player, int catches) {
        dry.put(player.toString(), catches);
        setDirty();
    }

    public double tide(UUID player) {
        // Players without a stored tide get the configured start value, read on each call and not
        // saved until setTide.
        return tide.getOrDefault(player.toString(), SkyblockConfig.get().tideStart);
    }

    public void setTide(UUID player, double value) {
        tide.put(player.toString(), value);
        setDirty();
    }

    /** Mark a card seen; returns true the first time only. */
    public boolean see(String card) {
        // Insertion order is kept, so the saved list lists cards in the order they were first
        // seen.
        if (!seen.add(card)) {
            return false;
        }
        setDirty();
        return true;
    }

    public boolean seen(String card) {
        return seen.contains(card);
    }
}
