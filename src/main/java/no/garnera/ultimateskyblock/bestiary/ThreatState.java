package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;
import no.garnera.ultimateskyblock.core.Schema;

import org.jspecify.annotations.Nullable;

/**
 * The saved Threat Budget: the open night's total and spend, the players counted for it, recent deaths, the end of
 * the last peak and the single hold. Saved by a newer schema, it is read but never changed.
 */
public class ThreatState extends LazyData {

    public static final int SCHEMA = 1;
    private final int schema;

    /** The overworld clock moment the last hard rise ended: the night after lands in the valley behind it. */
    private long peakEnds;

    /** The night the open budget belongs to. */
    private long night = -1;

    /** The night's total and what has been spent of it. */
    private double total;

    private double spent;

    /* The recent deaths, by overworld clock. */
    private final List<Long> deaths = new ArrayList<>();

    /** The saved push count. */
    private int pushes;

    /**
     * The players counted when the budget opened, so a late joiner adds their share only once.
     */
    private final Set<String> crew = new LinkedHashSet<>();

    /**
     * The event that holds the world (see {@link ThreatMath.Hold}). Null when nothing holds it.
     */
    private @Nullable String holder;

    /** The game time of the holder's last ask: staleness is read from it. */
    private long heldAt;

    /** The game time the current holder took it, kept across re-asks. */
    private long heldSince;

    public ThreatState() {
        this.schema = SCHEMA;
    }

    private ThreatState(int schema, long peakEnds, long night, double total, double spent, List<Long> deaths, int pushes,
                        List<String> crew, Optional<String> holder, long heldAt, long heldSince) {
        // A save from an older schema is lifted to the current one; a newer one keeps its number,
        // which makes newer() true and every change below a no-op.
        this.schema = Math.max(schema, SCHEMA);
        this.peakEnds = peakEnds;
        this.night = night;
        this.total = total;
        this.spent = spent;
        this.deaths.addAll(deaths);
        this.pushes = pushes;
        this.crew.addAll(crew);
        this.holder = holder.orElse(null);
        this.heldAt = heldAt;
        this.heldSince = heldSince;
    }

    public static ThreatState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public boolean newer() {
        return Schema.newer(schema, SCHEMA);
    }

    public long peakEnds() {
        return peakEnds;
    }

    public long night() {
        return night;
    }

    public double total() {
        return total;
    }

    public double spent() {
        return spent;
    }

    public double remaining() {
        // Never negative, even if a late share or a float residue leaves spent above total.
        return Math.max(0, total - spent);
    }

    public int pushes() {
        return pushes;
    }

    /** Deaths at or after {@code since} (overworld clock), read for the calm factor. */
    public int deathsSince(long since) {
        return (int) deaths.stream().filter(t -> t >= since).count();
    }

    /** Opens a fresh budget for the given night with its total and nobody counted, and zeroes the spend. */
    public void open(long night, double total) {
        open(night, total, List.of());
    }

    /**
     * Opens a fresh budget for the given night with who was counted, and zeroes the spend. Re-opening replaces the
     * crew rather than adding to it.
     */
    public void open(long night, double total, List<String> counted) {
        if (newer()) return;
        this.night = night;
        this.total = total;
        this.spent = 0;
        crew.clear();
        crew.addAll(counted);
        setDirty();
    }

    /** Counts a player who turned up after opening, adding their share once. Returns whether they were counted. */
    public boolean late(String player, double share) {
        // Duplicate players are refused, and a save from a newer schema is left unchanged.
        if (newer() || crew.contains(player)) return false;
        crew.add(player);
        total += share;
        setDirty();
        return true;
    }

    /** Charges the budget: spends only when the remainder covers it (epsilon-tolerant so float residue never blocks the full-price event). */
    public boolean take(double cost) {
        // The epsilon lets a remainder of, say, 1.9999999999 pay a cost of 2.
        if (newer() || remaining() + 1e-9 < cost) return false;
        spent += cost;
        setDirty();
        return true;
    }

    /** Records a death (overworld clock), pruning the deaths older than ten days. */
    public void death(long clock) {
        if (newer()) return;
        // Deaths more than 240000 ticks (ten days) older than the new one are pruned before it is
        // added.
        deaths.removeIf(t -> clock - t > KEEP_DEATHS);
        deaths.add(clock);
        setDirty();
    }

    public void peak(long clock) {
        if (newer()) return;
        peakEnds = clock;
        setDirty();
    }

    public @Nullable String holder() {
        return holder;
    }

    public long heldAt() {
        return heldAt;
    }

    public long heldSince() {
        return heldSince;
    }

    /** Opens or keeps a hold for an event, stamped with the moment it (re-)asked: staleness reads from that. */
    public void hold(String event, long at, long since) {
        if (newer()) return;
        holder = event;
        heldAt = at;
        heldSince = since;
        setDirty();
    }

    /** Drops the hold. */
    public void clearHold() {
        // Clearing an empty hold writes nothing, so the state is not marked dirty for no change.
        if (newer() || holder == null) return;
        holder = null;
        heldAt = 0;
        heldSince = 0;
        setDirty();
    }

    private static final long KEEP_DEATHS = 240000L;

    public static final Codec<ThreatState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Schema.FIELD.forGetter(s -> s.schema),
            Codec.LONG.optionalFieldOf("peak_ends", 0L).forGetter(s -> s.peakEnds),
            Codec.LONG.optionalFieldOf("night", -1L).forGetter(s -> s.night),
            Codec.DOUBLE.optionalFieldOf("total", 0.0).forGetter(s -> s.total),
            Codec.DOUBLE.optionalFieldOf("spent", 0.0).forGetter(s -> s.spent),
            Codec.LONG.listOf().optionalFieldOf("deaths", List.of()).forGetter(s -> List.copyOf(s.deaths)),
            Codec.INT.optionalFieldOf("pushes", 0).forGetter(s -> s.pushes),
            Codec.STRING.listOf().optionalFieldOf("crew", List.of()).forGetter(s -> List.copyOf(s.crew)),
            Codec.STRING.optionalFieldOf("holder").forGetter(s -> Optional.ofNullable(s.holder)),
            Codec.LONG.optionalFieldOf("held_at", 0L).forGetter(s -> s.heldAt),
            Codec.LONG.optionalFieldOf("held_since", 0L).forGetter(s -> s.heldSince)
    ).apply(i, ThreatState::new));

    public static final SavedDataType<ThreatState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "threat"),
            ThreatState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );
}
