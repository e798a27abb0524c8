package no.garnera.ultimateskyblock.hall;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The typed doors onto the bundle catalogue. Each answers for one file, parses it once,
 * and hands the record back.
 */
public final class HallCatalog {
    /**
     * This order is the walking order that rooms() and every room-ordered pass follow.
     */
    public static final List<String> ROOM_IDS =
        List.of("landing", "workroom", "pantry", "tide", "trophy", "gallery", "hearth");

    private static final Map<String, HallData.Room> ROOMS = new ConcurrentHashMap<>();
    private static final Map<String, HallData.Bundle> BUNDLES = new ConcurrentHashMap<>();
    /**
     * Written once, after the full set is built, so readers see either null or the finished
     * unmodifiable set.
     */
    private static volatile Set<String> NOT_CLASSIC;

    private HallCatalog() {}

    private static JsonObject read(String path) {
        try (var reader = new InputStreamReader(HallCatalog.class.getResourceAsStream(
                "/data/ultimateskyblock/hall/" + path + ".json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // Unlike banners, a missing catalogue file is fatal to the caller, and computeIfAbsent
            // stores nothing for it, so a later call retries.
            throw new IllegalStateException("hall data missing: " + path, e);
        }
    }

    public static HallData.Room room(String id) {
        return ROOMS.computeIfAbsent(id, i -> HallData.parseRoom(read("room/" + i)));
    }

    public static HallData.Bundle bundle(String id) {
        return BUNDLES.computeIfAbsent(id, i -> HallData.parseBundle(read("bundle/" + i)));
    }

    /** Whether {@code id} is a catalogued bundle at all, without parsing it. */
    public static boolean hasBundle(String id) {
        // Parses every room file but no bundle file.
        return rooms().stream().anyMatch(r -> r.bundles().contains(id));
    }

    /**
     * The catalogued bundles that are not classic, as ids alone, sorted. Cached after
     * the first pass.
     */
    public static Set<String> notClassic() {
        Set<String> cached = NOT_CLASSIC;
        if (cached == null) {
            Set<String> out = new java.util.TreeSet<>();
            for (HallData.Room room : rooms()) {
                for (String id : room.bundles()) {
                    // Parses every catalogued bundle on the first call.
                    if (!bundle(id).classic()) {
                        out.add(id);
                    }
                }
            }
            NOT_CLASSIC = cached = java.util.Collections.unmodifiableSet(out);
        }
        return cached;
    }

    /** Every hall room in walking order. */
    public static List<HallData.Room> rooms() {
        List<HallData.Room> out = new ArrayList<>();
        for (String id : ROOM_IDS) {
            out.add(room(id));
        }
        return out;
    }
}
