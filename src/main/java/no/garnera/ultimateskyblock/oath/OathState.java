/*
 * Per-world saved data for oaths, loaded lazily through LazyData. It holds the level each player
 * swore at, which players have been nudged, and one-time handout keys, all keyed by the player's
 * UUID string. Methods that add or remove mark the data dirty only when something actually
 * changed, while setSwornAt and reset always do.
 */
package no.garnera.ultimateskyblock.oath;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

public class OathState extends LazyData {

    /**
     * Every field is optional with an empty default, so a save missing any of them still loads.
     * Both sets are written as lists in insertion order.
     */
    public static final Codec<OathState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("sworn_at", Map.of()).forGetter(state -> state.swornAt),
            Codec.STRING.listOf().optionalFieldOf("nudged", List.of()).forGetter(state -> List.copyOf(state.nudged)),
            Codec.STRING.listOf().optionalFieldOf("given", List.of()).forGetter(state -> List.copyOf(state.given))
    ).apply(instance, (swornAt, nudged, given) -> new OathState(swornAt, nudged, given)));

    public static final SavedDataType<OathState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "oaths"),
            OathState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<String, Integer> swornAt;
    private final Set<String> nudged;
    /**
     * Entries are "<uuid>:<what>"; OathPaths.seal passes "path:<oath>:<path>" as the what.
     */
    private final Set<String> given;

    public OathState() { this(Map.of(), List.of(), List.of()); }

    /**
     * Copies into mutable collections, since the no-argument constructor passes immutable Map.of
     * and List.of defaults.
     */
    private OathState(Map<String, Integer> swornAt, List<String> nudged, List<String> given) {
        this.swornAt = new HashMap<>(swornAt);
        this.nudged = new LinkedHashSet<>(nudged);
        this.given = new LinkedHashSet<>(given);
    }

    public static OathState get(MinecraftServer server) { return lazy(server, TYPE); }

    public OptionalInt swornAt(UUID player) {
        var level = swornAt.get(player.toString());
        return level == null ? OptionalInt.empty() : OptionalInt.of(level);
    }

    public void setSwornAt(UUID player, int level) {
        swornAt.put(player.toString(), level);
        setDirty();
    }

    public void clearSwornAt(UUID player) {
        // Marks the data dirty only if an entry was actually removed.
        if (swornAt.remove(player.toString()) != null) setDirty();
    }

    public boolean nudged(UUID player) { return nudged.contains(player.toString()); }

    public boolean nudge(UUID player) {
        boolean first = nudged.add(player.toString());
        if (first) setDirty();
        return first;
    }

    /** Records a one-time handout per player; true only the first time. */
    public boolean give(UUID player, String what) {
        boolean first = given.add(player + ":" + what);
        if (first) setDirty();
        return first;
    }

    /**
     * Clears all three collections and marks the data dirty even if they were already empty.
     */
    public void reset() {
        swornAt.clear();
        nudged.clear();
        given.clear();
        setDirty();
    }
}
