package no.garnera.ultimateskyblock.sound;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * One variable-range sound event per shipped music track, registered in the
 * mod's namespace under the track id.
 */
public final class MusicTracks {
    /**
     * Insertion order keeps ids() in the order of MusicRules.SHIPPED.
     */
    private static final Map<String, Holder<SoundEvent>> EVENTS = new LinkedHashMap<>();

    private MusicTracks() {
    }

    static {
        // Registered at class init, one event per shipped track.
        MusicRules.SHIPPED.forEach(MusicTracks::register);
    }

    /**
     * Call this from mod init to force the class to load; the static block does the registering.
     */
    public static void register() {
        // Loading the class registers the tracks.
    }

    /**
     * Throws for an id that is not a shipped track instead of returning null.
     */
    public static Holder<SoundEvent> holder(String id) {
        Holder<SoundEvent> holder = EVENTS.get(id);
        if (holder == null) {
            throw new IllegalArgumentException("unknown music track " + id);
        }
        return holder;
    }

    public static List<String> ids() {
        // A copy, so callers cannot change the map.
        return List.copyOf(EVENTS.keySet());
    }

    /** Whether this id is one of the mod's music tracks. */
    public static boolean isTrack(Identifier location) {
        // The namespace must match as well; a track id under another namespace is false.
        return "ultimateskyblock".equals(location.getNamespace()) && EVENTS.containsKey(location.getPath());
    }

    private static void register(String id) {
        Identifier key = Identifier.fromNamespaceAndPath("ultimateskyblock", id);
        // Reused when already in the registry rather than registered twice.
        Optional<Holder.Reference<SoundEvent>> known = BuiltInRegistries.SOUND_EVENT.get(key);
        // Holds the existing reference when the key is already registered, so loading twice does
        // not register a duplicate.
        EVENTS.put(id, known.isPresent()
                ? known.get()
                : Registry.registerForHolder(
                        BuiltInRegistries.SOUND_EVENT, key, SoundEvent.createVariableRangeEvent(key)));
    }
}
