/*
 * Persistent world data for the Turn: whether and when it began, the current stage, the rings with
 * their islet centres, which rings were visited, sculk counts per islet key, elite counts per
 * ring, and an optional open vote. get loads or creates it through lazy with TYPE, and CODEC reads
 * and writes it. Every mutator except resetForTest first checks newer() and returns unchanged for
 * a save from a later schema; otherwise it calls setDirty so the change is saved.
 */
package no.garnera.ultimateskyblock.turn;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/** Turn state: begun, rings, vote, sculk counters, visited rings. */
public class TurnState extends LazyData {
    /**
     * The schema this code writes; a loaded save with a higher value makes newer() true.
     */
    public static final int SCHEMA = 1;
    /**
     * Every field is optional with a default, so a save missing any of them still decodes; visited
     * is written sorted so its order does not depend on HashSet iteration, and a null vote is left
     * out.
     */
    public static final Codec<TurnState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.INT.optionalFieldOf("schema", 0).forGetter(state -> state.schema),
                    Codec.BOOL.optionalFieldOf("begun", false).forGetter(state -> state.begun),
                    Codec.LONG.optionalFieldOf("at", 0L).forGetter(state -> state.at),
                    Codec.INT.optionalFieldOf("stage", 0).forGetter(state -> state.stage),
                    Codec.LONG.optionalFieldOf("last_ring_at", 0L).forGetter(state -> state.lastRingAt),
                    Ring.CODEC.listOf().optionalFieldOf("rings", List.of())
                            .forGetter(state -> state.rings),
                    Codec.INT.listOf().optionalFieldOf("visited", List.of())
                            .forGetter(state -> state.visited.stream().sorted().toList()),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("sculk", Map.of())
                            .forGetter(state -> state.sculk),
                    Vote.CODEC.optionalFieldOf("vote").forGetter(state -> Optional.ofNullable(state.vote)),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("ring_elites", Map.of())
                            .forGetter(state -> state.ringElites))
            .apply(instance, TurnState::fromFields));

    /**
     * New worlds without a saved file start from the no-argument constructor, which stamps the
     * current SCHEMA.
     */
    public static final SavedDataType<TurnState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "turn"),
            TurnState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final int schema;
    private boolean begun;
    private long at;
    private int stage;
    private long lastRingAt;
    private final List<Ring> rings = new ArrayList<>();
    /**
     * Map keys are strings because the codecs use Codec.STRING keys, so ring ids are stored as
     * their decimal text.
     */
    private final Set<Integer> visited = new HashSet<>();
    private final Map<String, Integer> sculk = new HashMap<>();
    private final Map<String, Integer> ringElites = new HashMap<>();
    private @Nullable Vote vote;

    public TurnState() { this(SCHEMA); }

    private TurnState(int schema) {
        this.schema = schema;
    }

    public static TurnState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    /** A save written by a newer schema is read but never changed. */
    public boolean newer() {
        return schema > SCHEMA;
    }

    public boolean begun() { return begun; }

    /**
     * Beginning the Turn also discards any open vote.
     */
    public void begin(long now) {
        if (newer()) return;
        begun = true;
        at = now;
        vote = null;
        setDirty();
    }

    public long at() { return at; }

    public int stage() { return stage; }

    public long lastRingAt() { return lastRingAt; }

    /**
     * stage and lastRingAt follow the ring added last, not the highest id seen.
     */
    public void addRing(Ring ring) {
        if (newer()) return;
        rings.add(ring);
        stage = ring.id();
        lastRingAt = ring.at();
        setDirty();
    }

    public List<Ring> rings() { return rings; }

    /**
     * Builds a new flat list per call, in ring order, keeping duplicate centres.
     */
    public List<Long> centres() {
        List<Long> all = new ArrayList<>();
        rings.forEach(ring -> all.addAll(ring.centres()));
        return all;
    }

    public boolean visited(int ring) { return visited.contains(ring); }

    /**
     * Only marks the data dirty when the ring id was not already recorded.
     */
    public void visit(int ring) {
        if (!newer() && visited.add(ring)) setDirty();
    }

    /**
     * Ring 3 is looked up under "3"; a ring with no elites yields 0.
     */
    public int ringElites(int ring) { return ringElites.getOrDefault(Integer.toString(ring), 0); }

    public void addRingElite(int ring) {
        if (!newer()) {
            ringElites.merge(Integer.toString(ring), 1, Integer::sum);
            setDirty();
        }
    }

    public int sculk(String key) { return sculk.getOrDefault(key, 0); }

    /**
     * Counts accumulate: addSculk("k", 1) twice gives sculk("k") == 2.
     */
    public void addSculk(String key, int blocks) {
        if (!newer()) {
            sculk.merge(key, blocks, Integer::sum);
            setDirty();
        }
    }

    public @Nullable Vote vote() { return vote; }

    public void setVote(@Nullable Vote vote) {
        if (!newer()) {
            this.vote = vote;
            setDirty();
        }
    }

    public void resetForTest() {
        begun = false;
        at = 0L;
        stage = 0;
        lastRingAt = 0L;
        rings.clear();
        visited.clear();
        sculk.clear();
        ringElites.clear();
        vote = null;
        setDirty();
    }

    private static TurnState fromFields(Integer schema, Boolean begun, Long at, Integer stage,
            Long last, List rings, List visited, Map sculk, Optional vote, Map ringElites) {
        // A schema of 0 or less, as when the field is absent, is read as the current SCHEMA, so
        // such a save stays writable; only a positive higher value is kept and makes newer() true.
        TurnState state = new TurnState(schema <= 0 ? SCHEMA : schema);
        state.begun = begun;
        state.at = at;
        state.stage = stage;
        state.lastRingAt = last;
        state.rings.addAll(rings);
        state.visited.addAll(visited);
        state.sculk.putAll(sculk);
        state.vote = (Vote) vote.orElse(null);
        state.ringElites.putAll(ringElites);
        return state;
    }

    /** One ring: its id, when it came, and its islet centres. */
    public record Ring(int id, long at, List<Long> centres) {
        public static final Codec<Ring> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("id").forGetter(Ring::id),
                Codec.LONG.fieldOf("at").forGetter(Ring::at),
                Codec.LONG.listOf().optionalFieldOf("centres", List.of())
                        .forGetter(Ring::centres)).apply(instance, Ring::new));
    }

    /** The open vote; complete once every living player has agreed. */
    public record Vote(String token, String proposer, List<String> agreed, long expires) {
        public static final Codec<Vote> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("token").forGetter(Vote::token),
                Codec.STRING.fieldOf("proposer").forGetter(Vote::proposer),
                Codec.STRING.listOf().optionalFieldOf("agreed", List.of())
                        .forGetter(Vote::agreed),
                Codec.LONG.fieldOf("expires").forGetter(Vote::expires)).apply(instance, Vote::new));

        /**
         * Returns a new Vote and leaves this one as it is; a player who already agreed is not
         * added twice.
         */
        public Vote withAgreed(UUID player) {
            List<String> next = new ArrayList<>(agreed);
            if (!next.contains(player.toString())) next.add(player.toString());
            return new Vote(token, proposer, next, expires);
        }

        /**
         * allMatch is true for an empty set, so no living players means complete; the proposer
         * counts only if listed in agreed.
         */
        public boolean complete(Set<UUID> living) {
            return living.stream().allMatch(id -> agreed.contains(id.toString()));
        }
    }
}
