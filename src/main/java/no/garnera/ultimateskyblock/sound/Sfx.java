/*
 * Registers the mod's sound events in the game's sound event registry once, as the class
 * initialises: first the named constants, then the ambience and interface lists, then one event
 * per echo listed in the bundled echoes.json. Every event is also stored in an id-keyed map, so
 * event() can fetch it by its short id and ids() can list them all. Calling register() at startup
 * forces that loading.
 */
package no.garnera.ultimateskyblock.sound;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The sound events in the mod's own namespace, registered when the class loads.
 */
public final class Sfx {
    /**
     * The ambient loops.
     */
    public static final List<String> AMBIENCE = List.of(
            "ambience.void_below",
            "ambience.void_below_calm",
            "ambience.island_wind",
            "ambience.island_night",
            "ambience.hall_night",
            "ambience.hall_day",
            "ambience.hall_mended",
            "ambience.red_moon",
            "ambience.post",
            "ambience.islet_far",
            "ambience.ruin",
            "ambience.turn",
            "ambience.wake",
            "ambience.depth.drop",
            "ambience.depth.deep",
            "ambience.depth.abyss",
            "ambience.legend_duel",
            "ambience.skyforge",
            "ambience.waymark",
            "ambience.void_groan",
            "ambience.hall_creak",
            "ambience.red_moon_howl");

    /**
     * The interface sounds.
     */
    public static final List<String> UI = List.of(
            "ui.page_open",
            "ui.page_turn",
            "ui.page_close",
            "ui.confirm",
            "ui.cancel",
            "ui.tab",
            "ui.cant_pay",
            "ui.pay",
            "ui.deny",
            "ui.stamp",
            "ui.reward_claim",
            "ui.parcel_unwrap",
            "ui.letter_open",
            "ui.file",
            "ui.waiting",
            "ui.toggle");

    /**
     * Must stay above the named constants: static fields initialise top to bottom, so register()
     * below would find a null map if this line came after them.
     */
    private static final Map<String, SoundEvent> EVENTS = new LinkedHashMap<>();

    /**
     * Each constant is also stored in EVENTS under its short id, so event("redmoon.horn") returns
     * this same object.
     */
    public static final SoundEvent REDMOON_HORN = register("redmoon.horn");
    public static final SoundEvent REDMOON_DUSK = register("redmoon.dusk");
    public static final SoundEvent WAKE_BELL = register("wake.bell");
    public static final SoundEvent CACHE_SLIP = register("cache.slip");
    public static final SoundEvent FORGE_QUENCH = register("forge.quench");
    public static final SoundEvent FORGE_DONE = register("forge.done");
    public static final SoundEvent TIDE_BELL = register("tide.bell");
    public static final SoundEvent CATALYST_CRUMBLE = register("catalyst.crumble");
    public static final SoundEvent STONE_CALL = register("stone.call");
    public static final SoundEvent OATH_SWORN = register("oath.sworn");
    public static final SoundEvent CACHE_OPEN = register("cache.open");
    public static final SoundEvent FORGE_CAST = register("forge.cast");
    public static final SoundEvent CORE_FORGED = register("core.forged");
    public static final SoundEvent CORE_RAISE = register("core.raise");
    public static final SoundEvent MOON_CALL = register("moon.call");

    static {
        // Runs after all the field initialisers above, so EVENTS and the named constants already
        // exist when the lists are registered.
        AMBIENCE.forEach(Sfx::register);
        UI.forEach(Sfx::register);
        // Each echo's voice, by the event echoes.json names for it.
        echoes().forEach(Sfx::register);
    }

    private Sfx() {
    }

    public static void register() {
        // Loading the class registers the sounds.
    }

    /**
     * Looks up by the short id without a namespace, such as "ui.pay"; an id that was never
     * registered throws instead of returning null.
     */
    public static SoundEvent event(String id) {
        SoundEvent event = EVENTS.get(id);
        if (event == null) {
            throw new IllegalArgumentException("unknown own sound " + id);
        }
        return event;
    }

    /**
     * The ids of every sound this class registers.
     */
    public static List<String> ids() {
        // A copy in registration order: named events, then ambience, then UI, then the echoes.
        return List.copyOf(EVENTS.keySet());
    }

    /** The ids of the echoes' sound events, read from the shipped echoes.json. */
    private static List<String> echoes() {
        List<String> out = new ArrayList<>();
        // The file is read as UTF-8 from the classpath; because this runs during class
        // initialisation, a failure here reaches callers as an ExceptionInInitializerError.
        try (Reader reader = new InputStreamReader(Sfx.class.getResourceAsStream("/data/ultimateskyblock/echoes.json"),
                StandardCharsets.UTF_8)) {
            for (JsonElement echo : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("echoes").asMap().values()) {
                // Only the path of each event id is kept, so "ultimateskyblock:x.y" yields "x.y",
                // which register() then places in the mod's namespace whatever namespace the file
                // gave.
                out.add(Identifier.parse(echo.getAsJsonObject().get("event").getAsString()).getPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /**
     * Returns the registry's existing event when the key is already present, so a second load or
     * an id shared by two lists does not register the key twice.
     */
    private static SoundEvent register(String id) {
        Identifier key = Identifier.fromNamespaceAndPath("ultimateskyblock", id);
        // Already-known ids are reused rather than registered twice.
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.containsKey(key)
                ? BuiltInRegistries.SOUND_EVENT.getValue(key)
                : Registry.register(BuiltInRegistries.SOUND_EVENT, key, SoundEvent.createVariableRangeEvent(key));
        // A later put under the same id replaces the value but keeps the id's first position in
        // the map's order.
        EVENTS.put(id, event);
        return event;
    }
}
