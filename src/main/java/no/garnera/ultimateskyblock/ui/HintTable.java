/*
 * Loads the hint table lazily from a JSON resource bundled with the mod and caches it. get and
 * beats both go through the synchronized load. load parses the optional "beats" array with
 * BeatTable and the hints into an unmodifiable map keyed by id, in file order. Any read or parse
 * failure becomes an IllegalStateException. afterDeed applies a table to a HintState, completing
 * the hints taught by a finished deed.
 */
package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The hint table: read once from data JSON and held in memory. */
public final class HintTable {
    private static final String RESOURCE = "/data/ultimateskyblock/hints.json";

    private static volatile Map<String, HintDef> loaded;
    private static volatile List<BeatTable.Row> loadedBeats = List.of();

    private HintTable() {}

    /** The table, keyed by trigger id; an unknown trigger finds nothing and stays silent. */
    public static Map<String, HintDef> get() {
        load();
        return loaded;
    }

    /** The authored orientation ladder. */
    static List<BeatTable.Row> beats() {
        load();
        return loadedBeats;
    }

    private static synchronized void load() {
        if (loaded != null) return;
        // A missing resource makes the reader constructor throw a NullPointerException, which the
        // RuntimeException catch turns into the fatal error.
        try (Reader reader = new InputStreamReader(HintTable.class.getResourceAsStream(RESOURCE), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            loadedBeats = root.isJsonObject() && root.getAsJsonObject().has("beats")
                    ? BeatTable.parse(root.getAsJsonObject().getAsJsonArray("beats"))
                    : List.of();
            // loaded is assigned last because it is the flag checked at the top of load. If
            // parsing throws, it stays null, and the next call reads the file again.
            loaded = parse(root);
        } catch (IOException | RuntimeException failedToRead) {
            // The table ships with the mod; failing to read it is fatal.
            throw new IllegalStateException("could not load hints.json", failedToRead);
        }
    }

    /** Parse from the full table document or its bare hints array. */
    public static Map<String, HintDef> parse(JsonElement root) {
        // The object form must hold a "hints" array. Any other root must itself be an array, or
        // getAsJsonArray throws.
        return parse(root.isJsonObject() ? root.getAsJsonObject().getAsJsonArray("hints") : root.getAsJsonArray());
    }

    public static Map<String, HintDef> parse(JsonArray array) {
        Map<String, HintDef> out = new LinkedHashMap<>();
        for (JsonElement element : array) {
            JsonObject o = element.getAsJsonObject();
            // id, trigger, icon and deed must be present or the read throws. system defaults to
            // "", beat to 0, and keys and requires to empty lists. With a duplicate id, the later
            // entry replaces the value but keeps the first entry's position in the map.
            out.put(
                    o.get("id").getAsString(),
                    new HintDef(
                            o.get("id").getAsString(),
                            text(o, "system"),
                            o.has("beat") ? o.get("beat").getAsInt() : 0,
                            o.get("trigger").getAsString(),
                            o.get("icon").getAsString(),
                            o.get("deed").getAsString(),
                            strings(o, "keys"),
                            strings(o, "requires")));
        }
        return Collections.unmodifiableMap(out);
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsString() : "";
    }

    private static List<String> strings(JsonObject o, String field) {
        List<String> out = new ArrayList<>();
        if (o.has(field)) o.getAsJsonArray(field).forEach(k -> out.add(k.getAsString()));
        return List.copyOf(out);
    }

    /** A completed deed counts as understanding too: every hint it teaches is marked done. */
    public static HintState afterDeed(HintState state, Collection<HintDef> table, String deedId) {
        HintState out = state;
        for (HintDef def : table) {
            // Only unfinished matching hints are completed. For example, two hints sharing deed
            // "x" both become done after afterDeed(state, table, "x"). If none match, the same
            // state object comes back.
            if (def.deed().equals(deedId) && !out.done().contains(def.id())) {
                out = out.completed(def.id());
            }
        }
        return out;
    }
}
