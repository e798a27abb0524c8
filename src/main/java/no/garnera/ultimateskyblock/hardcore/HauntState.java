/*
 * Stores haunt bookkeeping as saved data with string keys: a ghost's or host's UUID string for
 * unrest, gust times and opt-outs, and "uuid|hauntId" for cooldown ready times. The codec reads
 * and writes these four collections, and get returns the per-server instance through lazy. Every
 * setter changes the in-memory collections and then marks the data dirty so it is written out.
 */
package no.garnera.ultimateskyblock.hardcore;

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
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/**
 * Saved haunt data: each ghost's unrest and haunt cooldowns, and each host's last gust time and opt-out.
 */
public class HauntState extends LazyData {
    /**
     * Each field is optional with an empty default, so saved data missing any of them still loads;
     * opted_out is written as a list copied from the set.
     */
    public static final Codec<HauntState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("unrest", Map.of()).forGetter(s -> s.unrest),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("ready", Map.of()).forGetter(s -> s.ready),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("gusted", Map.of()).forGetter(s -> s.gusted),
            Codec.STRING.listOf().optionalFieldOf("opted_out", List.of()).forGetter(s -> new ArrayList<>(s.optedOut))
    ).apply(i, HauntState::new));
    public static final SavedDataType<HauntState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "haunts"),
            HauntState::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<String, Double> unrest;
    private final Map<String, Long> ready;
    private final Map<String, Long> gusted;
    private final Set<String> optedOut;

    public HauntState() {
        this(Map.of(), Map.of(), Map.of(), List.of());
    }

    /**
     * Copies into mutable collections because the defaults passed in are immutable Map.of and
     * List.of; the LinkedHashSet drops duplicate opt-out ids while keeping their order.
     */
    private HauntState(Map<String, Double> unrest, Map<String, Long> ready, Map<String, Long> gusted, List<String> optedOut) {
        this.unrest = new HashMap<>(unrest);
        this.ready = new HashMap<>(ready);
        this.gusted = new HashMap<>(gusted);
        this.optedOut = new LinkedHashSet<>(optedOut);
    }

    public static HauntState get(MinecraftServer server) {
        return lazy(server, TYPE);
    }

    public double unrest(UUID ghost) {
        return unrest.getOrDefault(ghost.toString(), 0.0D);
    }

    public void setUnrest(UUID ghost, double value) {
        // Clamps to 0..100, for example 130 is stored as 100 and -5 as 0.
        unrest.put(ghost.toString(), Math.max(0.0D, Math.min(100.0D, value)));
        setDirty();
    }

    public long readyAt(UUID ghost, Haunt haunt) {
        // Key is the UUID string, a bar, then the haunt id, for example "<uuid>|chill"; a cooldown
        // that was never set reads as 0.
        return ready.getOrDefault(ghost + "|" + haunt.id(), 0L);
    }

    public void setReadyAt(UUID ghost, Haunt haunt, long gameTime) {
        ready.put(ghost + "|" + haunt.id(), gameTime);
        setDirty();
    }

    /**
     * When this host was last gusted, in game time. Defaults to far in the past so the first gust is never refused.
     */
    public long gustedAt(UUID host) {
        // Half of Long.MIN_VALUE rather than the minimum itself, so that subtracting this value
        // from a non-negative game time cannot overflow a long.
        return gusted.getOrDefault(host.toString(), Long.MIN_VALUE / 2);
    }

    public void setGustedAt(UUID host, long gameTime) {
        gusted.put(host.toString(), gameTime);
        setDirty();
    }

    /**
     * Whether this host has opted out.
     */
    public boolean optedOut(UUID host) {
        return optedOut.contains(host.toString());
    }

    public void setOptedOut(UUID host, boolean out) {
        // add and remove return whether the set changed, so an opt-out that is already set, or a
        // removal of an absent host, leaves the data clean.
        if (out ? optedOut.add(host.toString()) : optedOut.remove(host.toString())) {
            setDirty();
        }
    }

    /**
     * Clears every haunt cooldown of this ghost.
     */
    public void clearCooldowns(UUID ghost) {
        for (Haunt haunt : Haunt.values()) {
            // Removes only the keys for the current Haunt constants; the data is marked dirty even
            // when none of the keys existed.
            ready.remove(ghost + "|" + haunt.id());
        }
        setDirty();
    }

}
