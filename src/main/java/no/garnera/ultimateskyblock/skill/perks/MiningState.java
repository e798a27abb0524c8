package no.garnera.ultimateskyblock.skill.perks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

import org.jspecify.annotations.Nullable;

/**
 * The Mining branch's saved state, per player: the bound Stone Cache crate and its junk kinds, the
 * Stone Familiars, the Grindstone anvil and its mode, the Delver's oathstone and the Smelting Touch
 * fuel pool. Every map is keyed by the player's UUID string.
 */
public class MiningState extends LazyData {

    /**
     * Field order here must match the private constructor's parameters. Junk sets are written as
     * lists because the codec has no set form. Every map is optional, so a save missing one
     * decodes it as empty.
     */
    public static final Codec<MiningState> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).optionalFieldOf("crates", Map.of()).forGetter(s -> s.crates),
        Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).optionalFieldOf("junk", Map.of())
            .forGetter(s -> lists(s.junk)),
        Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC.listOf()).optionalFieldOf("familiars", Map.of())
            .forGetter(s -> s.familiars),
        Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).optionalFieldOf("anvils", Map.of()).forGetter(s -> s.anvils),
        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("grind", Map.of()).forGetter(s -> s.grind),
        Codec.unboundedMap(Codec.STRING, GlobalPos.CODEC).optionalFieldOf("oathstones", Map.of())
            .forGetter(s -> s.oathstones),
        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("fuel", Map.of()).forGetter(s -> s.fuel)
    ).apply(i, MiningState::new));

    /**
     * The identifier names the saved file; changing it would leave existing saved mining data
     * unread.
     */
    public static final SavedDataType<MiningState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("ultimateskyblock", "mining"),
        MiningState::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /** Each player's bound crate. */
    private final Map<String, GlobalPos> crates;
    /** Each player's junk kinds, as item ids, in the order they were flagged. */
    private final Map<String, Set<String>> junk;
    /** Each player's registered familiars. */
    private final Map<String, List<GlobalPos>> familiars;
    /** Each player's bound anvil, and the grind mode (a Grindstone.Mode ordinal) kept with it. */
    private final Map<String, GlobalPos> anvils;
    /**
     * Keyed like anvils; setGrindstone writes or clears both maps together, so a mode never
     * outlives its anvil binding.
     */
    private final Map<String, Integer> grind;
    /** The oathstone each player last used. */
    private final Map<String, GlobalPos> oathstones;
    /** Cooks left over from burnt fuel, present only while above zero. */
    private final Map<String, Integer> fuel;

    /**
     * The empty state, also used by TYPE when no saved file exists yet.
     */
    public MiningState() {
        this(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    private MiningState(Map<String, GlobalPos> crates, Map<String, List<String>> junk,
                        Map<String, List<GlobalPos>> familiars, Map<String, GlobalPos> anvils,
                        Map<String, Integer> grind, Map<String, GlobalPos> oathstones, Map<String, Integer> fuel) {
        // Copies into mutable maps and lists, since the codec and the default constructor pass in
        // immutable ones.
        this.crates = new HashMap<>(crates);
        // Each saved list becomes a LinkedHashSet, which keeps the flagging order and collapses
        // repeated ids into one.
        this.junk = new HashMap<>();
        junk.forEach((player, ids) -> this.junk.put(player, new LinkedHashSet<>(ids)));
        this.familiars = new HashMap<>();
        // Lists are copied into ArrayLists so that add and remove work on them later.
        familiars.forEach((player, list) -> this.familiars.put(player, new ArrayList<>(list)));
        this.anvils = new HashMap<>(anvils);
        this.grind = new HashMap<>(grind);
        this.oathstones = new HashMap<>(oathstones);
        this.fuel = new HashMap<>(fuel);
    }

    /**
     * Turns junk sets into lists for the codec. List.copyOf keeps each set's iteration order, so
     * the flag order survives a save.
     */
    private static Map<String, List<String>> lists(Map<String, Set<String>> sets) {
        Map<String, List<String>> out = new HashMap<>();
        sets.forEach((player, ids) -> out.put(player, List.copyOf(ids)));
        return out;
    }

    public static MiningState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    // ---- Stone Cache ----

    public @Nullable GlobalPos crate(UUID player) {
        return crates.get(player.toString());
    }

    /** Binds the player's crate, or releases it when {@code crate} is null. */
    public void setCrate(UUID player, @Nullable GlobalPos crate) {
        if (crate == null) {
            // Only marks the state dirty when a binding was really removed.
            if (crates.remove(player.toString()) != null) setDirty();
        } else if (!crate.equals(crates.put(player.toString(), crate))) {
            setDirty();
        }
    }

    /** Every bound crate by its player: a copy, so callers may change the state while walking it. */
    public Map<UUID, GlobalPos> crates() {
        Map<UUID, GlobalPos> out = new LinkedHashMap<>();
        // Each key is parsed back into a UUID; a key that is not a UUID string makes
        // UUID.fromString throw IllegalArgumentException.
        crates.forEach((player, crate) -> out.put(UUID.fromString(player), crate));
        return out;
    }

    /** The item ids the player has flagged as junk, read-only. */
    public Set<String> junk(UUID player) {
        Set<String> ids = junk.get(player.toString());
        return ids == null ? Set.of() : Set.copyOf(ids);
    }

    /**
     * Flags the item id as junk, or unflags it if it already was; returns whether it is junk now.
     * A player already at {@code maxKinds} junk kinds cannot flag another.
     */
    public boolean toggleJunk(UUID player, String id, int maxKinds) {
        // computeIfAbsent may add an empty set here. Both refusal paths below remove it again, so
        // an empty entry is never kept or saved.
        Set<String> ids = junk.computeIfAbsent(player.toString(), k -> new LinkedHashSet<>());
        if (ids.remove(id)) {
            if (ids.isEmpty()) junk.remove(player.toString());
            setDirty();
            return false;
        }
        // A new id is refused at the cap without marking the state dirty. For example, with
        // maxKinds 3 and three kinds flagged, a fourth is refused, but any of the three can still
        // be unflagged. A maxKinds of 0 or below refuses every new flag.
        if (ids.size() >= maxKinds) {
            if (ids.isEmpty()) junk.remove(player.toString());
            return false;
        }
        ids.add(id);
        setDirty();
        return true;
    }

    // ---- Stone Familiar ----

    /** The player's registered familiars: a copy, so callers may remove entries while walking it. */
    public List<GlobalPos> familiars(UUID owner) {
        List<GlobalPos> list = familiars.get(owner.toString());
        return list == null ? List.of() : List.copyOf(list);
    }

    public void addFamiliar(UUID owner, GlobalPos familiar) {
        List<GlobalPos> list = familiars.computeIfAbsent(owner.toString(), k -> new ArrayList<>());
        // A familiar is registered once, however often its placement is reported.
        if (!list.contains(familiar)) {
            list.add(familiar);
            setDirty();
        }
    }

    /** Drops the familiar at this spot, whoever owns it. */
    public void removeFamiliar(GlobalPos familiar) {
        boolean removed = false;
        // Every owner's list is searched because the position alone does not say whose familiar it
        // was. Lists left empty are dropped, so no empty entry is saved.
        for (var it = familiars.values().iterator(); it.hasNext(); ) {
            List<GlobalPos> list = it.next();
            removed |= list.remove(familiar);
            if (list.isEmpty()) it.remove();
        }
        if (removed) setDirty();
    }

    // ---- Grindstone ----

    public @Nullable GlobalPos anvil(UUID player) {
        return anvils.get(player.toString());
    }

    /** The grind mode stored with the anvil binding; 0 when there is none. */
    public int grind(UUID player) {
        return grind.getOrDefault(player.toString(), 0);
    }

    /** Binds the anvil with its grind mode, or clears both when {@code anvil} is null. */
    public void setGrindstone(UUID player, @Nullable GlobalPos anvil, int mode) {
        String key = player.toString();
        if (anvil == null) {
            boolean had = anvils.remove(key) != null;
            had |= grind.remove(key) != null;
            if (had) setDirty();
            return;
        }
        // Marks the state dirty even when the binding and mode are unchanged.
        anvils.put(key, anvil);
        grind.put(key, mode);
        setDirty();
    }

    // ---- Delver ----

    /** The oathstone the player last used; null until they have used one. */
    public @Nullable GlobalPos oathstone(UUID player) {
        return oathstones.get(player.toString());
    }

    public void setOathstone(UUID player, GlobalPos stone) {
        // put returns the previous value, so an unchanged position does not mark the state dirty.
        if (!stone.equals(oathstones.put(player.toString(), stone))) setDirty();
    }

    // ---- Smelting Touch ----

    /** Cooks left in the player's fuel pool. */
    public int fuel(UUID player) {
        return fuel.getOrDefault(player.toString(), 0);
    }

    public void setFuel(UUID player, int cooks) {
        // A pool of zero or less is removed instead of stored, and fuel() then reports 0. For
        // example, old 5 and cooks 0 removes the entry and marks dirty. No entry and cooks -3
        // marks nothing.
        Integer old = cooks > 0 ? fuel.put(player.toString(), cooks) : fuel.remove(player.toString());
        // An unchanged pool does not mark the state dirty.
        if (old == null ? cooks > 0 : old != cooks) setDirty();
    }
}
