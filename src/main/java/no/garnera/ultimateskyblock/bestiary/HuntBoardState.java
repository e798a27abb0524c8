/*
 * Holds the persistent hunt-board data on the overworld: the board position, contracts by slot, an
 * optional bonus contract with its night, pinned and blocked kinds, a completion count, a streak
 * bitmask, the last refill day and per-player item ids awaiting payout. CODEC reads and writes
 * every field with defaults, so a missing key loads as empty. Each mutator calls setDirty() so the
 * change is saved. List getters hand out copies, and reset() returns all fields to the no-arg
 * constructor's values.
 */
package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * The hunt board's saved state, stored on the overworld.
 */
public class HuntBoardState extends LazyData {
    /**
     * Absent keys decode to the same defaults the no-arg constructor uses: bonus_night -1,
     * counters 0, empty maps and lists. The nullable board and bonus travel as Optional, and
     * decoded values pass through the private constructor.
     */
    public static final Codec<HuntBoardState> CODEC = RecordCodecBuilder.create(i -> i.group(
                    GlobalPos.CODEC.optionalFieldOf("board").forGetter(s -> Optional.ofNullable(s.board)),
                    Codec.unboundedMap(Codec.STRING, Contract.CODEC)
                            .optionalFieldOf("slots", Map.of())
                            .forGetter(s -> s.slots),
                    Contract.CODEC.optionalFieldOf("bonus").forGetter(s -> Optional.ofNullable(s.bonus)),
                    Codec.LONG.optionalFieldOf("bonus_night", -1L).forGetter(s -> s.bonusNight),
                    Codec.STRING.listOf().optionalFieldOf("pinned", List.of()).forGetter(s -> s.pinned),
                    Codec.STRING.listOf().optionalFieldOf("blocked", List.of()).forGetter(s -> s.blocked),
                    Codec.INT.optionalFieldOf("done", 0).forGetter(s -> s.done),
                    Codec.INT.optionalFieldOf("streaks", 0).forGetter(s -> s.streaks),
                    Codec.LONG.optionalFieldOf("refill_day", 0L).forGetter(s -> s.refillDay),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                            .optionalFieldOf("pending", Map.of())
                            .forGetter(s -> s.pending))
            .apply(
                    i,
                    (board, slots, bonus, bonusNight, pinned, blocked, done, streaks, refillDay, pending) -> new HuntBoardState(
                            board,
                            slots,
                            bonus,
                            bonusNight,
                            pinned,
                            blocked,
                            done,
                            streaks,
                            refillDay,
                            pending)));

    /**
     * HuntBoardState::new supplies a fresh, unopened state when nothing is saved yet; get()
     * resolves this type through lazyOverworld.
     */
    public static final SavedDataType<HuntBoardState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "hunt_board"),
            HuntBoardState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private @Nullable GlobalPos board;
    private final Map<String, Contract> slots; // keyed by slot index as a string
    private @Nullable Contract bonus;
    private long bonusNight; // night the bonus was set
    private final List<String> pinned, blocked;
    /**
     * Count of completed contracts, raised one at a time by addDone.
     */
    private int done;
    private int streaks; // milestone bitmask
    private long refillDay; // day of the last refill
    private final Map<String, List<String>> pending; // player UUID -> item ids awaiting payout

    /**
     * An unopened board: no position, no contracts, no bonus and bonus night -1.
     */
    public HuntBoardState() {
        this(Optional.empty(), Map.of(), Optional.empty(), -1, List.of(), List.of(), 0, 0, 0, Map.of());
    }

    private HuntBoardState(
            Optional<GlobalPos> board,
            Map<String, Contract> slots,
            Optional<Contract> bonus,
            long bonusNight,
            List<String> pinned,
            List<String> blocked,
            int done,
            int streaks,
            long refillDay,
            Map<String, List<String>> pending) {
        this.board = board.orElse(null);
        // Decoded or default maps and lists can be immutable (Map.of, List.of), so each is copied
        // before the mutators change it; pending's inner lists are copied one by one because
        // addPending appends to them.
        this.slots = new HashMap<>(slots);
        this.bonus = bonus.orElse(null);
        this.bonusNight = bonusNight;
        this.pinned = new ArrayList<>(pinned);
        this.blocked = new ArrayList<>(blocked);
        this.done = done;
        this.streaks = streaks;
        this.refillDay = refillDay;
        this.pending = new HashMap<>();
        pending.forEach((k, v) -> this.pending.put(k, new ArrayList<>(v)));
    }

    public static HuntBoardState get(MinecraftServer server) {
        return lazyOverworld(server, TYPE);
    }

    public @Nullable GlobalPos board() {
        return board;
    }

    void setBoard(GlobalPos pos) {
        board = pos;
        setDirty();
    }

    public boolean opened() {
        return board != null;
    }

    public @Nullable Contract slot(int index) {
        // slot(3) looks up the key "3", matching the string-keyed map the codec stores.
        return slots.get(Integer.toString(index));
    }

    public void setSlot(int index, @Nullable Contract contract) {
        // A null contract removes the slot entry rather than storing null.
        if (contract == null) {
            slots.remove(Integer.toString(index));
        } else {
            slots.put(Integer.toString(index), contract);
        }
        setDirty();
    }

    /** Any slot neither passed nor complete. */
    public boolean waiting() {
        // True when at least one stored contract is neither passed nor complete; an empty board
        // gives false.
        return slots.values().stream().anyMatch(c -> !c.passed() && !c.complete());
    }

    public @Nullable Contract bonus() {
        return bonus;
    }

    /**
     * Setting the bonus also stamps its night; clearBonus leaves bonusNight as it was.
     */
    void setBonus(@Nullable Contract contract, long day) {
        bonus = contract;
        bonusNight = day;
        setDirty();
    }

    void clearBonus() {
        bonus = null;
        setDirty();
    }

    public long bonusNight() {
        return bonusNight;
    }

    public List<String> pinned() {
        return List.copyOf(pinned);
    }

    /**
     * Duplicates are allowed here; unpin removes only the first matching entry.
     */
    void pin(String kind) {
        pinned.add(kind);
        setDirty();
    }

    void unpin(String kind) {
        pinned.remove(kind);
        setDirty();
    }

    public List<String> blocked() {
        return List.copyOf(blocked);
    }

    /**
     * Removing before adding means blocking a kind twice leaves one entry for it, and unblocking
     * removes one entry.
     */
    public void setBlocked(String kind, boolean block) {
        blocked.remove(kind);
        if (block) {
            blocked.add(kind);
        }
        setDirty();
    }

    public int done() {
        return done;
    }

    public void addDone() {
        done++;
        setDirty();
    }

    boolean streakPaid(int ordinal) {
        // Bit ordinal of streaks marks that milestone as paid, e.g. ordinal 2 tests mask 4;
        // ordinals 0 to 31 fit the int mask.
        return (streaks & (1 << ordinal)) != 0;
    }

    void payStreak(int ordinal) {
        // OR-ing makes paying the same milestone twice harmless; only reset clears the bits.
        streaks |= 1 << ordinal;
        setDirty();
    }

    public long refillDay() {
        return refillDay;
    }

    void setRefillDay(long day) {
        refillDay = day;
        setDirty();
    }

    void addPending(UUID player, String itemId) {
        // Item ids accumulate per player under the UUID's string form, in arrival order with
        // duplicates kept.
        pending.computeIfAbsent(player.toString(), k -> new ArrayList<>()).add(itemId);
        setDirty();
    }

    /**
     * Read-only copy of a player's queue, empty when nothing waits; unlike takePending it leaves
     * the list stored.
     */
    public List<String> waiting(UUID player) {
        return List.copyOf(pending.getOrDefault(player.toString(), List.of()));
    }

    /** Removes and returns a player's pending items. */
    List<String> takePending(UUID player) {
        // Removing the list hands it to the caller, so a second call returns an empty list; only
        // an actual removal marks the state dirty.
        var list = pending.remove(player.toString());
        if (list != null) {
            setDirty();
        }
        return list == null ? List.of() : list;
    }

    public void reset() {
        board = null;
        slots.clear();
        bonus = null;
        bonusNight = -1;
        pinned.clear();
        blocked.clear();
        done = 0;
        streaks = 0;
        refillDay = 0;
        pending.clear();
        setDirty();
    }
}
